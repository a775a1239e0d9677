/*
 * Implements the simulator's load command, which reads a definition or data file and places the
 * result either in the simulator's namespace or in a named pipeline variable. interpret picks a
 * loader from the second token. Record, values and schema files are decoded from XML into Values
 * by XMLCoder, relative to the home directory. Node files become Document objects, and domnode
 * files are parsed, and optionally schema-validated, with the standard JAXP parser. Parser errors
 * reach loadDOMNode through the two exception fields, which the inner Handler fills during a parse
 * and which are cleared before each parse.
 */
package com.wm.app.b2b.server.sim;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.xml.Document;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class LoadExp extends Expression {
	
	static final String HELP_STRING="Loads an object into the pipeline or the namespace \n" +
	"\n" +
	"load <object-type> <filename> \n" +
	"\n" +
	"    loads the <object-type> into the namespace from the file \n" +
	"    <object-type> may be one of: \n" +
	"        record \n" +
	"        schema \n" +
	"    <filename> contains the definition \n" +
	"\n" +
	"load <object-type> <name> <filename> \n" +
	"\n" +
	"    loads the object-type into the pipeline variable <name> from <"+
	" file> \n" +
	"    <object-type> may be one of: \n" +
	"        values \n" +
	"        node \n" +
	"    <name> is a pipeline variable \n" +
	"    <filename> is a valid file name containing the object to be loaded \n" +
	"\n" +
	"load domnode <name> <"+ " file>  [-xsd <"+ " file> ] \n" +
	"\n" +
	"    parses and optionally validates an XML file using Java (xerces) parser \n" +
	"    <name> is a pipeline variable to contain the DOM node \n" +
	"    <"+ " file> is the XML source \n" +
	"    -xsd <"+ " file> is the schema source file \n" +
	"\n" +
	"Notes: \n" +
	"\n" +
	"1. If a -xsd is specified to validate the XML, the pipeline variable isValid is \n" +
	"   set to true or false, as appopriate \n";
	
	/**
	 * Flag that introduces the schema file in a domnode command; the schema file name must be the
	 * very next token.
	 */
	static final String OPTION_XSD="-xsd";
	
	/**
	 * First recoverable error the Handler saw during the current domnode parse, or null; it is
	 * shared with the inner class, so it is reset before every parse.
	 */
	Exception saxException = null;
	/**
	 * First fatal error from the current domnode parse; when set, the parse is reported as failed
	 * and nothing is stored in the pipeline.
	 */
	Exception saxFatalException = null;
	
	public LoadExp(Simulator simulator) {
		super(simulator);
		_help = HELP_STRING;
		// Three tokens is the shortest valid form: the verb, the object type and one file or name
		// argument, as in "load record file.xml".
		_minimumTokens = 3;
	}

	public void interpret(String[] context, String original) {
		if (context.length < _minimumTokens) 
			throw new SyntaxError("malformed command");
		// Only the object type is matched case-insensitively; names and file names keep their
		// case.
		String modifier = context[1].toLowerCase();
		
		if (modifier.equals("record"))
			 loadRecord(context);
		else if (modifier.equals("values"))
			loadValues(context);
		else if (modifier.equals("node"))
			loadNode(context);
		else if (modifier.equals("schema"))
			loadSchema(context);
		else if (modifier.equals("domnode"))
			loadDOMNode(context);
		else
			throw new SyntaxError("malformed command");
	}
	
	void loadRecord(String[] context) {
		//3. parse the path and data file elements of the command
		 String filename = context[2];
		 
		 NSRecord nsr = null;
		 //4. create an XML coder and then construct a Values object
		 //   from the XML data file
		XMLCoder coder = new XMLCoder(true);
		try {
			 // The file name is taken relative to the simulator's home directory, not the process
			 // working directory.
			 File file = new File(_simulator.getHomeDirectory(), filename);
			 Values val = coder.readFromFile(file);
			 
			 //5. grab the namespace and construct a NSRecord object
			 Namespace ns = _simulator.getNamespace();
			 // The decoded file must hold the definition under the key "record", and the created
			 // field is cast to NSRecord, so the definition must describe a record.
			 nsr = (NSRecord)NSField.create(ns, val.getValues("record"));
		
			 //6. if the record creation succeeded, put it into the Namespace
			 if (nsr != null)
				 ns.putNode(nsr);
			//if the create failed, say so
			 else {
				 _simulator.write("Couldn't create an NSRecord\n");
				 // Returning here skips the success message below, which is reached only when the
				 // node was stored.
				 return;
			 }
		}
//7. catch an exception if it is thrown and don't announce success
		catch (IOException e) {
			 // A missing file gets a short message naming the file, and other I/O errors print the
			 // exception itself; either way the method returns without throwing.
			 if(e instanceof FileNotFoundException)
				 _simulator.write("Load error: file not found: " + filename + "\n");
			 else {
				 _simulator.write("Load error: " + e + "\n");
			 }
			 return;
		 }
		//8. the last line of the try, announce success
		 _simulator.write("Record \'"+ nsr.getNSName().getFullName() + "\' loaded"
		  + " into the Namespace successfully\n");
		}

	
	void loadValues(String[] context) {
		if (context.length < 4) {
			_simulator.write("Load error: no filename specified\n");
			return;
		}
		
		String name = context[2];
		String filename = context[3];
		
		XMLCoder coder = new XMLCoder(true);
		try {
			 File file = new File(_simulator.getHomeDirectory(), filename);
			 Values val = coder.readFromFile(file);
			 _simulator.putPipeLine(name, val);
		}
//catch an exception if it is thrown and don't announce success
		catch (IOException e) {
			 if(e instanceof FileNotFoundException)
				 _simulator.write("Load error: file not found: " + filename + "\n");
			 else {
				 _simulator.write("Load error: " + e + "\n");
			 }
			 return;
		 }
		 
		//4. the last line of the try, announce success
		 _simulator.write("Values loaded"
		  + " into the PipeLine successfully\n");
	}
	
	/**
	 * Unlike the record and values loaders, a failure here writes its message and then throws
	 * SyntaxError, so the caller sees the command as failed.
	 */
	void loadNode(String[] context) {

		InputStream is = null;
		
		if (context.length < 4) {
			_simulator.write("Load error: no filename specified\n");
			return;
		}
		try {
			is = Document.getHostServices().getInputStream(qualify(context[3]));
			
			Document doc = new Document(is, qualify(context[3]), null, true, true);
			doc.completeLoad();
			
			_simulator.putPipeLine(context[2], doc);
			_simulator.write("Loaded node, " + context[3] + 
					", into the PipeLine successfully\n");
			
			// The stream is closed only after the node is stored and the message written; on other
			// failures the catch block closes it instead.
			is.close();
		} catch (Exception ex) {
			if (ex instanceof FileNotFoundException)
				_simulator.write("Load error: file not found: " + 
						context[3] + "\n");
			else {
				// is is still null if getInputStream failed, in which case close throws and the
				// empty catch ignores it.
				try { is.close(); } catch (Exception ie) { }
				_simulator.write("Load error: " + ex + "\n");
			}
			throw new SyntaxError("unexpected result");
		}
	}

	
		void loadSchema(String[] context) {

		if (context.length < _minimumTokens) 
			throw new SyntaxError("malformed command");

		Values val = loadNDF(context);
		
		// A null result means loadNDF already wrote its error; the generic "Unable to load schema"
		// line then follows it, as it does when create returns null.
		if (val != null) {
			try {
				NSSchema schema = NSSchema.create(_simulator.getNamespace(),
						val.getValues("schema")); 
				
				if (schema != null) {
					_simulator.getNamespace().makeNode(schema);
					_simulator.write(schema.getNSName().toString() + 
							" (Schema) loaded into the Namespace successfully\n");
					return;
				} 
			} catch (Exception ex) {
				// Any failure while creating or registering the schema prints the stack trace and
				// is reported as SyntaxError.
				ex.printStackTrace();
				throw new SyntaxError("unexpected result");
			}
		}
		_simulator.writeln("Unable to load schema");
	}
	
	/**
	 * Decodes the file named by the third token into Values, relative to the home directory; on
	 * I/O failure it writes the error and returns null, so callers must check for null.
	 */
	Values loadNDF(String[] context) {
		//3. parse the path and data file elements of the command
		 String filename = context[2];
		 
		 Values val = null;
		 //4. create an XML coder and then construct a Values object
		 //   from the XML data file
		XMLCoder coder = new XMLCoder(true);
		try {
			 File file = new File(_simulator.getHomeDirectory(), filename);
			 val = coder.readFromFile(file);
		} catch (IOException e) {
			 if(e instanceof FileNotFoundException)
				 _simulator.write("Load error: file not found: " + filename + "\n");
			 else {
				 _simulator.write("Load error: " + e + "\n");
			 }
			 return null;
		 }
		return val;
	}
	
	void loadDOMNode(String[] context) {
		
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		String schemaName = null;
		
		// see if we have additional information
		for (int i = 4; i < context.length; i++) {
			if (context[i].equals(OPTION_XSD)) {
				// The pre-increment consumes the schema file token so the loop does not scan it as
				// an option; a trailing -xsd with nothing after it is malformed.
				if (++i < context.length)
					schemaName = context[i];	
				else 
					throw new SyntaxError("malformed command");
			}
		}


		ErrorHandler eh = new Handler();		
		// Cleared before each parse because the Handler writes into these fields and one LoadExp
		// instance may parse many files.
		saxException = null;
		saxFatalException = null;
		
        try {
        	dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setValidating(false);
            // setValidating stays false, which turns off DTD validation; with a schema attached,
            // validation is done against that XSD and its errors go to the handler.
            if (schemaName != null) {
                SchemaFactory sf=SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                // The schema name is made into a file URL by prefixing "file:", so unlike the
                // other loaders it is not resolved against the simulator's home directory.
                Schema s = sf.newSchema(new URL("file:"+schemaName)); 
                dbf.setSchema(s);
            }
            dbf.setNamespaceAware(true);
            db = dbf.newDocumentBuilder();
            db.setErrorHandler(eh);
			org.w3c.dom.Document doc = db.parse(context[3]);
			// Fatal errors are checked first, so a fatal error fails the command even if
			// recoverable errors were also recorded.
			if (saxFatalException!=null)
			{
				_simulator.writeln("*** Fatal SAX Error: "+saxFatalException.getMessage());
				throw new SyntaxError("unexpected result");
			}
			else if (saxException!=null)
			{
				// A recoverable error, such as a schema validation failure, sets isValid to false,
				// and the document is not stored under the given name.
				_simulator.writeln("Validation error: "+saxException.getMessage());
				_simulator.putPipeLine("isValid", false);
			}
			else
			{
				// isValid is written only when a schema was given, so a plain parse leaves any
				// earlier value of it untouched.
				_simulator.putPipeLine(context[2], doc);
				if (schemaName != null)
					_simulator.putPipeLine("isValid", true);
			}
        	
		} 
        catch (org.xml.sax.SAXParseException e) {
			_simulator.writeln("*** Unexpected Parser exception: "+e.getMessage());
			throw new SyntaxError("unexpected result");
		} catch (SyntaxError se) {
        	// Re-thrown unchanged so the general catch below does not replace the fatal-error
        	// report with its generic message.
        	throw se;
		} catch (Exception e) {

			_simulator.writeln("*** Unexpected exception: "+e.getMessage());
			throw new SyntaxError("unexpected result");
		}
	}
	
	// records the first error and first fatal error reported by the parser
	class Handler implements ErrorHandler
	{
		/**
		 * Keeps only the first error, so the message reported is the earliest one the parser
		 * found.
		 */
		public void error(SAXParseException exception) 
		{
			if (saxException==null)
				saxException = exception;
		}
		public void fatalError(SAXParseException exception) 
		{
			if (saxFatalException==null)
				saxFatalException = exception;
		}
		/**
		 * Warnings are ignored and never affect isValid.
		 */
		public void warning(SAXParseException exception) 
		{ 
			return; 
		}
	}
}
