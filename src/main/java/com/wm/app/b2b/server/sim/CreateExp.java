/*
 * Handles the simulator's "create" command. context[1] picks one of four paths: record, schema,
 * script or xsd. The record and schema paths turn an XSD, or a DTD for schemas, at context[4] into
 * namespace nodes and set isSuccessful in the pipeline. On success, finish stores the created node
 * names on a stack keyed by context[2]; on failure, report prints an error report. The script path
 * first validates an input template against a temporary schema. It then walks the template's case
 * elements and writes a script of create, load, validate and delete commands to an output file.
 */
package com.wm.app.b2b.server.sim;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.conv.Converter;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.lang.xml.DTD;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.xsd.util.CreateXSD;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

public class CreateExp extends Expression {

  /**
   * A minimum of three tokens covers the command word, the modifier and a name. Option scanning in
   * createRecord and createSchema also starts at this index.
   */
  public CreateExp(Simulator simulator) {
    super(simulator);
    _help = HELP_STRING;
    _minimumTokens = 3;
  }

  static final String HELP_STRING = "Creates a schema or record from XSD or DTD \n"
      + "\n"
      + "create schema <NSName> -dtd <url> [-domain domain] [-verbose] [-t] \n"
      + "\n"
      + "    <NSName> is the name of the schema to be created  \n"
      + "    -dtd <url>  is the name of the file containing the DTD spource \n"
      + "    -verbose spits out verbose description \n"
      + "    -t measure time taken for creation \n"
      + "\n"
      + "create schema <NSName> -xsd <url> [-d <domain>] [-verbose] [-t] \n"
      + "\n"
      + "    <NSName>  is the name of the schema to be created \n"
      + "    -xsd <url>   specifies the url of the source xsd \n"
      + "    -domain <domain>  is the schema domain assigned to the compiled schema \n"
      + "    -t   measures time taken for creation \n" + "\n"
      + "create record <NSName> -dtd <url> [-root name] [-verbose] [-t] \n" + "\n"
      + "    -dtd <url>  specifies the url of the source DTD \n" + "\n"
      + "create record <NSName> -xsd <url> [-root <name>] [-rootns <xmlns>] \n"
      + "                                  [-domain domain] [-verbose] [-t] \n"
      + "                                  [-alltypes] [-allerefs] \n"
      + "                                  [-strict] [-preserve] [-leading] [-named] \n"
      + "\n" + "    <NSName> is the name of the record to be created \n"
      + "    -xsd <url> specifies the url of the source xsd \n"
      + "    -domain <domain>  is the schema domain assigned to the compiled schema \n"
      + "    -t   measures time taken for creation \n"
      + "    -erefs  generate all gloabl elements as element refs \n" + "    -alltypes \n"
      + "    -inline  generate all complex types inline \n"
      + "    -root <name>  is the name of the root element, * (default) for all elements \n"
      + "    -rootns <name>  the uri of the root name when namespace qualified \n"
      + "    -register   register doctypes \n" + "    -strict    only use canoncal content models \n"
      + "    -lax use canonical models when possible \n"
      + "    -preserve   preserve mixed content text nodes \n"
      + "    -named   uniquely named *body lements \n"
      + "    -leading   associate leading *body with elements  \n"
      + "    -t    measures time taken for creation \n\n" + "create xsd <record> \n\n"
      + "    <Nsname> is the name of the source record \n\n"
      + "create script <inUrl> <outUrl> \n\n" + "    <inUrl> is the inputXML template file \n"
      + "    <outUrl> is the output .sim file \n\n"

      + "Notes: \n\n" + "1. Pipeline variable isSuccessful is set to true|false \n";

  // CreateExp tokens
  static final String DTD = "-dtd";
  /**
   * Compared case-sensitively against context[3], which the callers have lowercased, so an
   * upper-case "-XSD" also matches.
   */
  static final String XSD = "-xsd";

  // script tokens
  static final Name CASE = Name.create("case");
  /**
   * These Name objects are compared with == rather than equals in createScript, so a match depends
   * on identity with the parsed element's local name.
   */
  static final Name EDI_CASE = Name.create("edi-case");
  static final String OPTIONAL_VERBOSE = "-verbose";
  static final String OPTIONAL_MEASURE_TIME = "-t";
  static final String OPTIONAL_SAMPLING_RATE = "-s";
  static final String OPTIONAL_DOMAIN = "-domain";
  static final String OPTIONAL_ROOT = "-root";
  static final String OPTIONAL_ROOTNS = "-rootns";
  static final String OPTIONAL_STRICT = "-strict";
  static final String OPTIONAL_LAX = "-lax";
  static final String OPTIONAL_PRSERVE = "-preserve";
  static final String OPTIONAL_LEADING = "-leading";
  static final String OPTIONAL_NAMED = "-named";
  static final String OPTIONAL_INLINE = "-inline";
  static final String OPTIONAL_ALLEREFS = "-allerefs";
  static final String OPTIONAL_REGISTER = "-register";
  static final String OPTIONAL_ALLTYPES = "-alltypes";
  static final String OPTIONAL_NSURI = "-nsuri";
  /**
   * The constants from here down are literal pieces of script text that createScript, processCase
   * and walk join into the generated script.
   */
  static final String BANNER = "* Script created by the Simulator on ";
  static final char END_OF_LINE = '\n';
  static final char NEW_LINE = '\n';
  static final String SET_OUTCOME = "set outcome";
  static final String CREATE_SCHEMA_PREFIX = "create schema ";
  static final String CREATE_SCHEMA_SUFFIX = " -t";
  static final String LOAD_NODE = "load node $node ";
  static final String VALIDATE_NODE_PREFIX = "validate $node ";
  static final String VALIDATE_NODE_SUFFIX = " -maxerrors -1 -t";
  static final String INTER_DECISION_1 = "if isValid type PASSED rOuNd TrIp PrOcCeSsInG else reset outcome";
  static final String INTER_DECISION_2 = "if isValid type ----------------------------- else print values errors";
  static final String INTER_DECISION_5 = "report isValid";
  static final String DELETE_SCHEMA = "delete schema ";
  static final String FINAL_DECISION_1 = "if outcome type ____________________ else type ____________________";
  static final String FINAL_DECISION_2 = "if outcome type PASSED PASSED PASSED else type FAILED FAILED FAILED";
  static final String FINAL_DECISION_3 = "if outcome type ____________________ else type ____________________";
  /**
   * This relative path is joined to SCRIPT_SCHEMA to build the temporary schema that checks the
   * input template before any script is written.
   */
  static final String SCRIPT_XSD = " -xsd ../script.xsd";
  static final String SCRIPT_XSD_OPT1 = " -xsd ";
  static final String WORKSPACE = "workspace:";
  static final String SCRIPT_SCHEMA = "workspace:script";

  /**
   * The modifier is lowercased, so "Record" and "RECORD" are accepted. Record and schema need five
   * tokens so that context[4] (the source URL) exists, script needs four (input and output file),
   * and xsd needs only the base three. Example: "create record a.b:doc -xsd po.xsd" has five
   * tokens and reaches createRecord.
   */
  public void interpret(String[] context, String original) {
    if (context.length >= _minimumTokens) {
      String modifier = context[1].toLowerCase();
      if (modifier.equals("record") && context.length >= _minimumTokens + 2) {
        // create a document type with the name token[2] from the XSD file token[4]
        createRecord(context);
      } else if (modifier.equals("schema") && context.length >= _minimumTokens + 2) {
        // create a schema with the name token[2] from the DTD/XSD file token[4]
        createSchema(context);
      } else if (modifier.equals("script") && context.length >= _minimumTokens + 1) {
        createScript(context);
      } else if (modifier.equals("xsd")) {
        createXSD(context);
      } else {
        throw new SyntaxError("malformed command");
      }
    } else {
      throw new SyntaxError("malformed command");
    }
  }

  /**
   * Builds a document type from an XSD. Options are scanned from index 3 onward, so the qualifier
   * and URL tokens are passed over because they match no option. Any other unrecognised token is
   * also ignored silently.
   */
  void createRecord(String[] context) {
    String qualifier = context[3].toLowerCase();
    boolean verbose = false;
    boolean measureTime = false;
    long startTime = 0;
    Values results = null;
    String schemaDomain = null;
    String rootName = "*";
    String rootNameNs = null;
    boolean preserve = false;
    boolean lax = false;
    boolean compliant = false;
    boolean allErefs = false;
    boolean inline = false;
    boolean register = false;
    boolean genAllTypes = false;
    Values nsuri = null;
    boolean leading = false;
    boolean named = false;

    if (context.length > _minimumTokens) {
      // process the options
      for (int i = _minimumTokens; i < context.length; i++) {
        if (context[i].equals(OPTIONAL_VERBOSE)) {
          verbose = true;
        } else if (context[i].equals(OPTIONAL_MEASURE_TIME)) {
          measureTime = true;
        } else if (context[i].equals(OPTIONAL_DOMAIN)) {
          // Value-taking options advance i past their argument and fail if the argument is
          // missing. Example: a trailing "-domain" with nothing after it throws a
          // malformed-command error.
          if (++i >= context.length) {
            throw new SyntaxError("malformed command");
          }
          schemaDomain = context[i];
        } else if (context[i].equals(OPTIONAL_NSURI)) {
          if (++i >= context.length) {
            throw new SyntaxError("malformed command");
          }
          // The token names a pipeline entry, and the Values stored under that key are used rather
          // than the token text itself.
          nsuri = _simulator.getPipeLine().getValues(context[i]);
        } else if (context[i].equals(OPTIONAL_ROOT)) {
          if (++i >= context.length) {
            throw new SyntaxError("malformed command");
          }
          rootName = context[i];
        } else if (context[i].equals(OPTIONAL_ROOTNS)) {
          if (++i >= context.length) {
            throw new SyntaxError("malformed command");
          }
          rootNameNs = context[i];
        } else if (context[i].equals(OPTIONAL_STRICT)) {
          compliant = true;
        } else if (context[i].equals(OPTIONAL_LAX)) {
          // The content-model options build on each other. -lax, -preserve, -named and -leading
          // all switch on compliant, and -named and -leading also switch on preserve.
          compliant = true;
          lax = true;
        } else if (context[i].equals(OPTIONAL_PRSERVE)) {
          compliant = true;
          preserve = true;
        } else if (context[i].equals(OPTIONAL_NAMED)) {
          compliant = true;
          preserve = true;
          named = true;
        } else if (context[i].equals(OPTIONAL_LEADING)) {
          compliant = true;
          preserve = true;
          leading = true;
        } else if (context[i].equals(OPTIONAL_ALLEREFS)) {
          allErefs = true;
        } else if (context[i].equals(OPTIONAL_ALLTYPES)) {
          genAllTypes = true;
        } else if (context[i].equals(OPTIONAL_INLINE)) {
          inline = true;
        } else if (context[i].equals(OPTIONAL_REGISTER)) {
          register = true;
        }
      }
    }
    // The qualified name is split into interface and node name, and these are passed separately to
    // the converter.
    NSName item = NSName.create(context[2]);

    String itemName = item.getNodeName().toString();
    String itemIntfc = item.getInterfaceName().toString();
    XSDSource[] xsdSources = null;

    _simulator.writeln("Creating record: " + itemName + " " + itemIntfc);
    // Timing starts before the XSD sources are built, so the reported time includes fetching and
    // parsing the source as well as conversion.
    if (measureTime) {
      startTime = System.currentTimeMillis();
    }
    String url = qualify(context[4]);
    try {
      // Only -xsd is accepted for records. A -dtd qualifier reaches the malformed-command branch.
      if (qualifier.equals(XSD)) {
        // create source from xsdfile
        System.out.println("--->>> creating schema with domain: " + schemaDomain);
        xsdSources = (XSDSource[]) XSDSourceBuilder.build(url);
      } else {
        throw new SyntaxError("malformed command");
      }
    } catch (Exception ex) {
      _simulator.writeln("Critical error -- FAILED to create schema using - " + context[4]);
      ex.printStackTrace();
      throw new SyntaxError("unexpected result");
    }
    Namespace namespace = _simulator.getNamespace();

    // some name objects that are needed
    QName root = QName.create(rootNameNs, rootName);

    try {
      // no parent
      results = Converter.convert(namespace, null, itemIntfc, itemName, "@", (IData[]) (Object) xsdSources, root, false, Locale
          .getDefault(), !inline, nsuri, null, allErefs, schemaDomain, false, register, compliant, lax, preserve,
          genAllTypes, false, named, leading, null);
      if (measureTime) {
        long finishTime = System.currentTimeMillis();
        _simulator.writeln("Creation time is " + (finishTime - startTime) + "ms");
      }
      // isSuccessful is put into the pipeline as a Boolean before finish or report runs, so later
      // script commands can test it.
      boolean successful = results.getBoolean("isSuccessful");
      _simulator.putPipeLine("isSuccessful", new Boolean(successful));
      if (successful) {
        finish(context, results);
      } else {
        report(context, results);
      }
      _simulator.putPipeLine("result", results);
    } catch (Exception e) {
      _simulator.writeln("Critical error -- Failed to create Doctype");
      e.printStackTrace();
      throw new SyntaxError("unexpected result");
    }

    // after all is done, update the pipeline
    if (results != null) {
      // Get the boolean result indicating the success or failure of the register operation
      boolean outcome = results.getBoolean("isSuccessful");

      if (!outcome) {
        _simulator.writeln("*** Failed to create Doctype");
      } else {
        Object o = results.get("converterWarnings");
        _simulator.putPipeLine("hasConverterWarnings", Boolean.toString(o != null));
      }
      _simulator.putPipeLine("result", results);
      // Every key in the conversion results is merged into the pipeline, in addition to the whole
      // map stored under "result".
      _simulator.getPipeLine().copyFrom(results);
    }

  }

  /**
   * Only -verbose, -t and -domain are read here. Record-only options such as -root are ignored,
   * and so is any other token.
   */
  void createSchema(String[] context) {
    String qualifier = context[3].toLowerCase();
    boolean verbose = false;
    boolean measureTime = false;
    long startTime = 0;
    String schemaDomain = null;

    if (context.length > _minimumTokens) {
      // process the options
      for (int i = _minimumTokens; i < context.length; i++) {
        if (context[i].equals(OPTIONAL_VERBOSE)) {
          verbose = true;
        } else if (context[i].equals(OPTIONAL_MEASURE_TIME)) {
          measureTime = true;
        } else if (context[i].equals(OPTIONAL_DOMAIN)) {
          if (++i >= context.length) {
            throw new SyntaxError("malformed command");
          }
          schemaDomain = context[i];
        }
      }
    }
    try {
      if (measureTime) {
        startTime = System.currentTimeMillis();
      }
      // create the schema from an XSD or a DTD
      Values results;
      String url = qualify(context[4]);
      if (qualifier.equals(DTD)) {
        // The DTD path opens the URL through the document host services, parses it as a document,
        // and compiles the text of its DTD.
        InputStream is = Document.getHostServices().getInputStream(url);
        Document document = new Document(is, url, null, true);
        DTD dtd = document.getDTD();
        // The timer restarts after the document has been parsed, so for DTDs the reported time
        // covers compilation only. For XSDs it also covers building the sources.
        if (measureTime) {
          startTime = System.currentTimeMillis();
        }
        results = DTDCompiler.compile(_simulator.getNamespace(),// namespace
            null,
            NSName.create(context[2]),
            null,
            dtd.getString(false), // dtd text
            false,
            true);
      } else if (qualifier.equals(XSD)) {
        XSDSource[] xsdSources = (XSDSource[]) XSDSourceBuilder.build(url);
        results = XSDCompiler.compileXSD(_simulator.getNamespace(), null, NSName.create(context[2]), xsdSources, false,
            verbose, true, Locale.getDefault(), schemaDomain, false, null);
      } else {
        throw new SyntaxError("malformed command");
      }
      if (measureTime) {
        long finishTime = System.currentTimeMillis();
        _simulator.writeln("Creation time is " + (finishTime - startTime) + "ms");
      }
      // Success handling matches createRecord, except that the results are not copied into the
      // pipeline.
      boolean successful = results.getBoolean("isSuccessful");
      _simulator.putPipeLine("isSuccessful", new Boolean(successful));
      if (successful) {
        finish(context, results);
      } else {
        report(context, results);
      }
    } catch (Exception ex) {
      _simulator.writeln("FAILED to create schema using - " + context[4]);
      ex.printStackTrace();
      throw new SyntaxError("unexpected result");
    }// try
  }// create schema

  /**
   * Generates an XSD from an existing namespace node named by context[2]. The generator writes its
   * output into a fresh pipelet, and the pipelet's entries are then merged into the simulator
   * pipeline.
   */
  void createXSD(String[] context) {
    String name = context[2];
    NSName nsName = NSName.create(name);
    NSNode nsNode = _simulator.getNamespace().getNode(nsName);

    IData pipelet = new BasicData();

    Values pipeline = _simulator.getPipeLine();
    // isSuccessful is preset to false. It changes only if the generator's results contain an
    // isSuccessful entry that the merge below copies over it.
    pipeline.put("isSuccessful", new Boolean(false));

    if (testOption(context, 1, "-trace")) {
      ValuesEmulator.put(pipelet, "traceCoder", "true");
    }
    try {
      CreateXSD.generateXSD(nsNode, pipelet);
    } catch (Exception e) {
      e.printStackTrace();
      throw new SyntaxError("improper command");
    }

    Values values = new Values();
    Values results = values;

    results = Values.use(pipelet);

    _simulator.getPipeLine().copyFrom(results);
  }

  /**
   * The NSNames of all created schemas are pushed first and then those of all records, so popping
   * returns records before schemas. The stack is stored under the name in context[2], and it is
   * stored only if at least one of the two arrays exists.
   */
  void finish(String[] context, Values results) {
    // get the array of schemas objects
    NSSchema[] schemas = (NSSchema[]) results.get("schemaArray");
    Stack stack = null;
    if (schemas != null) {
      // add to delete stack
      if (stack == null) {
        stack = new Stack();
      }
      for (int i = 0; i < schemas.length; i++) {
        stack.push(schemas[i].getNSName().toString());
      }
    }
    // This success message is printed whether or not any schema names were found.
    _simulator.writeln("Created schema from " + context[4] + " successfully");

    // get the array of records objects
    NSRecord[] records = (NSRecord[]) results.get("NSRECORDS");
    if (records != null) {
      // add to delete stack
      if (stack == null) {
        stack = new Stack();
      }
      for (int i = 0; i < records.length; i++) {
        stack.push(records[i].getNSName().toString());
      }
    }
    if (stack != null)
      _simulator.putStack(context[2], stack);

  }// finish

  /**
   * The failure report is built by appendReport from nesting level 0 and written out as one block.
   */
  void report(String[] context, Values results) {
    // DTD or XML Schema meta error found

    _simulator.writeln("Failed to create schema from " + context[4]);
    StringBuffer sb = new StringBuffer();
    appendReport(sb, 0, results);
    _simulator.writeln(sb.toString());
  }

  /**
   * Applied when listing a case's instance directory in processCase. Only the names it accepts
   * become load and validate steps.
   */
  static final FilenameFilter FILTER = new XMLFilter();
  static final String INTER_DECISION_3 = "if isSuccessful type PASSED rOuNd TrIp PrOcCeSsInG else reset outcome";
  static final String INTER_DECISION_4 = "if isSuccessful type ----------------------------- else print values errors";

  /**
   * The first three commands run at once: create the temporary schema, load the input file into
   * $node, and validate it. The delete command is held back. Script generation goes ahead only if
   * the schema exists, isValid is the string "true" and a document was loaded. In every case the
   * temporary schema is deleted before generation begins.
   */
  void createScript(String[] context) {
    // command is:
    // create script <inUrl> <outUrl> [-s number] <- for EDI only
    String iFile = context[2];
    String oFile = context[3];

    // Create the temporary schema
    String[] cmds = { CREATE_SCHEMA_PREFIX + SCRIPT_SCHEMA + SCRIPT_XSD + CREATE_SCHEMA_SUFFIX, LOAD_NODE + iFile,
        VALIDATE_NODE_PREFIX + SCRIPT_SCHEMA + VALIDATE_NODE_SUFFIX, DELETE_SCHEMA + SCRIPT_SCHEMA };

    for (int i = 0; i < cmds.length - 1; i++) {
      _simulator.interpret(cmds[i]);
    }
    Document doc = (Document) _simulator.getPipeLineObject("$node");

    if (!_simulator.getNamespace().nodeExists(NSName.create(SCRIPT_SCHEMA))
        || !((String) _simulator.getPipeLineObject("isValid")).equals("true") || doc == null) {
      _simulator.interpret(cmds[cmds.length - 1]);
      return;
    }

    _simulator.writeln("Creating script ... ");

    _simulator.interpret(cmds[cmds.length - 1]);

    // use -s option for EDI only for fewer cases
    int samplingRate = 1;
    Node testcase;

    try {
      ElementNode node = (ElementNode) doc.getFirstElement();

      StringBuffer sb = new StringBuffer();
      // The script opens with a banner line and "set outcome", and it ends with the three final
      // decision lines. Each case appends its block in between.
      sb.append(BANNER + new Date().toString() + END_OF_LINE);
      sb.append(END_OF_LINE);
      sb.append(END_OF_LINE);
      sb.append(SET_OUTCOME + END_OF_LINE);
      sb.append(END_OF_LINE);
      sb.append(END_OF_LINE);
      // Only element children of the root element are handled. Text and other node types are
      // skipped, and elements other than case and edi-case go to processUnknownCase.
      testcase = node.getFirstChildWm();
      while (testcase != null) {
        if (testcase.getNodeType() == Node.ELEMENT_NODE) {
          if (testcase.getLocalNameWm() == CASE) {
            processCase(testcase, sb);
          } else if (testcase.getLocalNameWm() == EDI_CASE) {
            samplingRate = 1;
            if (context.length >= _minimumTokens + 2 && context[4].equals(OPTIONAL_SAMPLING_RATE)) {
              try {
                samplingRate = Integer.parseInt(context[5]);
              } catch (Exception ex) {
                _simulator.writeln("Error processing Sampling Rate");
              }
            }
            processEDICase(testcase, sb, samplingRate);
          } else {
            processUnknownCase(testcase, sb);

          }
        }
        testcase = testcase.getNextSiblingWm();
      }
      sb.append(FINAL_DECISION_1 + NEW_LINE);
      sb.append(FINAL_DECISION_2 + NEW_LINE);
      sb.append(FINAL_DECISION_3 + NEW_LINE);
      _simulator.writeToFile(oFile, sb.toString());
    } catch (Exception ex) {
      _simulator.writeln("Unable to create a script file");
      ex.printStackTrace();
    }
  }

  /**
   * The first four element children are read by position as name, type, schema and instance
   * directory, whatever their tags are. Any later elements are ignored. The directory is resolved
   * against the simulator home directory.
   */
  void processCase(Node testcase, StringBuffer sb) throws WMDocumentException {
    String name = null;
    String B2BName = null;
    String type = null;
    String schema = null;
    String instanceDirectory = null;
    int i;
    Node item = testcase.getFirstChildWm();
    i = 0;
    while (item != null) {
      if (item.getNodeType() == Node.ELEMENT_NODE) {
        switch (i) {
        case 0:
          name = item.getText();
          i++;
          break;
        case 1:
          type = item.getText();
          i++;
          break;
        case 2:
          schema = item.getText();
          i++;
          break;
        case 3:
          instanceDirectory = item.getText();
          i++;
          break;
        }// switch
      }
      item = item.getNextSiblingWm();
    }
    File file = new File(_simulator.getHomeDirectory(), instanceDirectory);
    if (file.isDirectory()) {
      String[] xmlFiles = file.list(FILTER);
      // An existing directory with no matching files emits nothing and prints no message.
      if (xmlFiles != null && xmlFiles.length > 0) {
        B2BName = WORKSPACE + name;
        // A type of exactly "xsd" selects -xsd, and any other value selects -dtd. The schema is
        // created once before all instances and deleted once after them.
        sb.append(CREATE_SCHEMA_PREFIX + B2BName + ' ' + (type.equals("xsd") ? XSD : DTD) + ' ' + schema
            + CREATE_SCHEMA_SUFFIX + END_OF_LINE);
        sb.append(END_OF_LINE);
        for (i = 0; i < xmlFiles.length; i++) {
          sb.append(LOAD_NODE + file.getPath() + File.separatorChar + xmlFiles[i] + END_OF_LINE);
          sb.append(VALIDATE_NODE_PREFIX + B2BName + VALIDATE_NODE_SUFFIX + END_OF_LINE);
          sb.append(INTER_DECISION_1 + END_OF_LINE);
          sb.append(INTER_DECISION_2 + END_OF_LINE);
          // Each instance gets its own report label. Example: name "po" and file "a.xml" give
          // "report isValid po_using_a.xml".
          sb.append(INTER_DECISION_5 + " " + name + "_using_" + xmlFiles[i] + END_OF_LINE);
        }// for
        sb.append(END_OF_LINE);
        sb.append(DELETE_SCHEMA + B2BName + END_OF_LINE);
        sb.append(END_OF_LINE);
        sb.append(END_OF_LINE);
      }
    } else {
      _simulator.writeln("Unable to use this test case - " + name);
    }
  }

  /**
   * Reads the first three element children by position as name, type and schema. Here the schema
   * value is a directory, resolved against the home directory, whose files are walked recursively
   * and each compiled as a schema.
   */
  void processEDICase(Node testcase, StringBuffer sb, int samplingRate) throws WMDocumentException {
    String name = null;
    String B2BName = null;
    String type = null;
    String schema = null;
    int i;
    Node item = testcase.getFirstChildWm();
    i = 0;
    while (item != null) {
      if (item.getNodeType() == Node.ELEMENT_NODE) {
        switch (i) {
        case 0:
          name = item.getText();
          i++;
          break;
        case 1:
          type = item.getText();
          i++;
          break;
        case 2:
          schema = item.getText();
          i++;
          break;
        }// switch
      }
      item = item.getNextSiblingWm();
    }
    B2BName = WORKSPACE + name;
    File file = new File(_simulator.getHomeDirectory(), schema);
    if (file.isDirectory()) {
      walk(file.getPath(), B2BName, type, sb, new Stack(), samplingRate);
    } else {
      _simulator.writeln("Unable to use this test case - " + name);
    }
  }

  /**
   * Recursively walk a directory tree.
   */
  void walk(String schemaDirectory, String B2BName, String type, StringBuffer sb, Stack stack, int samplingRate) {
    File file = new File(schemaDirectory);
    if (file.isDirectory()) {
      // File.list gives no ordering guarantee, so the grouping of files, and therefore which files
      // are sampled, can differ between runs.
      String[] xsdFiles = file.list();
      if (xsdFiles != null && xsdFiles.length > 0) {
        for (int i = 0; i < xsdFiles.length; i++) {
          String schema = file.getPath() + File.separatorChar + xsdFiles[i];
          File child = new File(schema);
          if (child.isFile()) {
            stack.push(schema);
            // With a rate of zero or below, this size test never matches because the stack holds
            // at least one entry after the push, so no blocks are emitted.
            if (stack.size() == samplingRate) {
              int sample;
              if (samplingRate == 1) {
                sample = 0;
              } else {
                // The chosen index falls in the range 0 to samplingRate minus 1, which covers
                // every entry in the full stack.
                sample = (int) (Math.random() * samplingRate);
              }
              schema = (String) stack.elementAt(sample);
              sb.append(CREATE_SCHEMA_PREFIX + B2BName + ' ' + (type.equals("xsd") ? XSD : DTD) + ' ' + schema
                  + CREATE_SCHEMA_SUFFIX + END_OF_LINE);
              sb.append(END_OF_LINE);
              sb.append(INTER_DECISION_3 + END_OF_LINE);
              sb.append(INTER_DECISION_4 + END_OF_LINE);
              sb.append(END_OF_LINE);
              sb.append(DELETE_SCHEMA + B2BName + END_OF_LINE);
              sb.append(END_OF_LINE);
              sb.append(END_OF_LINE);
              stack.removeAllElements();
            }
          } else {
            walk(schema, B2BName, type, sb, stack, samplingRate);
          }
        }
      }
    }
  }

  /**
   * Elements named neither case nor edi-case contribute nothing to the script.
   */
  void processUnknownCase(Node testcase, StringBuffer sb) throws WMDocumentException {
  }
}
