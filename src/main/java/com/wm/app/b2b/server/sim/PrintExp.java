/*
 * Implements the print command. interpret clears the option flags, scans the tokens from index 2
 * for dash options, then dispatches on the lower-cased second token to one printer method.
 * Commands that take a name (record, values, object, node, schema) need at least three tokens. The
 * name-free types (pipeline, registry, history, report, homedir) also work with two, and any other
 * two-token command prints a pipeline object of that name. Each printer writes through the
 * simulator, to the console or to a file named by a later token. Pretty record output recurses
 * through nested fields and their datatypes, using PAD for indentation.
 */
package com.wm.app.b2b.server.sim;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.InterDatatype;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.Document;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.TreeMap;

public class PrintExp extends Expression {

    static final String HELP_STRING = 
        "Prints a record, values object, node, schema, or contents of pipeline, pipeline \n" +
        "object, schema registry, or history of commands to the console or a  file \n\n" +
        
        "p[rint] <object-type> <name> [<filename>] [-pretty] [-extra] [-clear] \n\n" +
        
        "    <object-type> is a {keyword} may be one of: \n" +
        "        record  \n" +
        "            -pretty requests appended formatted output \n" +
        "            -extra displays extra info: \n" +
        "                  schema domain \n" + 
        "                  any URI list \n" +
        "            -clear empty the output file before appending \n" +
        "        values \n" +
        "        [object]      if no <object-type> is specified, 'object' is assumed \n" +
        "                      -append \n" +
        "        node \n" +
        "        schema \n" +
        "    <name> is a {nsname} or a {varref} to the pipeiline \n" +
        "    <filename> is a {shorttoken} and is the optional file where output is redirected from console \n\n" +
        
        "p[rint] <object-type> [<filename>] \n\n" +
        
        "    <object-type> is a {keyword} and may be one of: \n" +
        "        pipeline \n" +
        "        registry \n" +
        "        history \n" +
        "        homedir \n" +
        "        <filename>  is a {shorttoken} and is the optional file where output is redirected from console \n\n" +
        
        "Notes: \n" +
        "1. View 'help terms' for a description of terms such as {varref}, etc. \n";
    
    /**
     * These options are matched anywhere from index 2 onward. -typeinfo and -constraints only take
     * effect in pretty record output, because only printField reads them.
     */
    static final String OPTIONAL_PRETTY    = "-pretty";
    static final String OPTIONAL_CLEAR     = "-clear";
    static final String OPTIONAL_EXTRA     = "-extra";
    static final String OPTIONAL_APPEND    = "-append";
    static final String OPTIONAL_TYPEINFO  = "-typeinfo";
    static final String OPTIONAL_CONSTRAINTS = "-constraints";
    static final String HOMEDIR            = "homedir";
    static final String PIPE               = "pipe";

    /**
     * This option state belongs to the instance. interpret clears all six flags before parsing, so
     * flags from an earlier command never carry over. The printers read pretty, clear and append
     * from the fields, while extra, typeInfo and constraints are also passed down as arguments.
     */
    boolean pretty, clear, extra, append, typeInfo, constraints;
    
    public PrintExp(Simulator simulator) {
        super(simulator);
        _help = HELP_STRING;
        // Two tokens is the least any print accepts: the keyword plus an object type or a variable
        // name.
        _minimumTokens = 2;       
    }
    
    @Override 
    public void interpret (String[] context, String original) {
        pretty = false;
        clear = false;
        extra = false;
        append = false;
        typeInfo = false;
        constraints = false;
        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        
        // -invoke or -i bypasses all other handling. The tokens from index 2 go to
        // SetExp.javaInvoke against the pipeline, and its result is printed, with a null result
        // shown as (void).
        if (context[1].equals("-invoke") || context[1].equals("-i")) {
            //   "print -invoke object.field"
            Object o = SetExp.javaInvoke(context, 2, _simulator.getPipeLine());
            if (o == null) {
                o = "(void)";
            }
            _simulator.writeln(o.toString());
            return;
        }
        
        // Options are matched exactly and may appear in any order. Unknown dash tokens are
        // ignored, and names and filenames are skipped because they don't start with a dash.
        // Example: print record a:rec out.txt -pretty -clear sets only pretty and clear.
        if (context.length > _minimumTokens) {
           for (int i=_minimumTokens; i < context.length; i++) {
              if (context[i].startsWith("-")) {
                 if (context[i].equals(OPTIONAL_PRETTY)) {
                    pretty = true;
                 }
                 if (context[i].equals(OPTIONAL_CLEAR)) {
                    clear = true;
                 }                 
                 if (context[i].equals(OPTIONAL_EXTRA)) {
                    extra = true;
                 }

                 if (context[i].equals(OPTIONAL_APPEND)) {
                    append = true;
                 }

                 if (context[i].equals(OPTIONAL_TYPEINFO)) {
                    typeInfo = true;
                 }

                 if (context[i].equals(OPTIONAL_CONSTRAINTS)) {
                    constraints = true;
                 }
              }
           }
        }
        // Only the object type is case-insensitive; names and filenames are used exactly as typed.
        String modifier = context[1].toLowerCase();
        
        // With three or more tokens every type is accepted, and an unknown type is a syntax error
        // rather than a variable lookup.
        if (context.length > _minimumTokens) {
            if (modifier.equals("record")) { 
                printRecord(context, extra, typeInfo, constraints);
            } else if (modifier.equals("values")) {
                printValues(context, extra);
            } else if (modifier.equals("object")) {
                printObject(context);
            } else if (modifier.equals("node")) {
                printNode(context);
            } else if (modifier.equals("schema")) {
                printSchema(context);
            } else if (modifier.equals("pipeline") || modifier.equals(PIPE)) {
                printPipeline(context);
            } else if (modifier.equals("registry")) {
                printRegistry(context);
            } else if (modifier.equals("history")) {
                printHistory(context);
            } else if (modifier.equals("report")) {
                printReport(context);            
            } else if (modifier.equals(HOMEDIR)) {
                printHomeDir(context);
            } else {
                throw new SyntaxError("malformed command");
            }
        } else {
            // With exactly two tokens only the name-free types apply. Anything else is taken as a
            // variable name, so print myVar is rewritten as print object myVar.
            if (modifier.equals("pipeline") || modifier.equals(PIPE)) {
                printPipeline(context);                   
            } else if (modifier.equals("registry")) {
                printRegistry(context);
            } else if (modifier.equals("history")) {
                printHistory(context);
            } else if (modifier.equals("report")) {
                printReport(context);               
            } else if (modifier.equals(HOMEDIR)) {
                printHomeDir(context);
            } else {
                // assume a pipeline object name
                printObject(new String[] { "print", "object", context[1]});
            }
        }
    }

    /**
     * Prints one record, or every record when the name is *. With -pretty and a non-option
     * filename at index 3, it first writes a header line naming the command, passing !clear. So
     * -clear affects only this first write, since later field writes pass true.
     */
    void printRecord(String[] context, boolean extra, boolean typeInfo, boolean constr) {
        if (pretty) {
            if (context.length >= 4) {
               if (!context[3].startsWith("-")) {
                 _simulator.writeToFile(context[3], "print record " + context[2], 
                                        !clear);
               } 
            } 
        }
        
        if (context[2].equals("*")) {
            // print every record, substituting each record name for "*"
            String[] copiedContext = context.clone();
            // The namespace is cast to DNamespace to get its sorted node map, so records print in
            // NSName order. Nodes that are not NSRecord are skipped.
            TreeMap<NSName, Object> tm = ((DNamespace)_simulator.getNamespace()).getNodes();
            
            for (Object n : tm.values()) {
               if (n instanceof NSRecord) {
                   copiedContext[2] = ((NSRecord)n).getNSName().toString();
                   printOneRecord(copiedContext, extra, typeInfo, constr);
               }
           }
        } else {
            printOneRecord(context, extra, typeInfo, constr);
        }
    }
    
    /**
     * Looks up the record named at index 2 and prints it. A fourth token that is not an option
     * names the output file. Pretty mode writes the record's name and then walks its fields from
     * indent 2; otherwise the record's own toString form is written. A missing record produces an
     * error line, not an exception.
     */
    void printOneRecord(String[] context, boolean extra, boolean typeInfo, boolean constr) {
        NSRecord nsr = _simulator.getRecord(context[2]);

        if (nsr != null) {
            if (context.length > _minimumTokens + 1 && !context[3].startsWith("-")) {
                if (pretty) {
                    _simulator.writeToFile(context[3], nsr.getNSName().toString(), true);
                    printField(2, nsr, context[3], extra, typeInfo, constr);
                } else {
                    _simulator.writeToFile(context[3], nsr.toString(), true);
                }
            } else {
                if (pretty) {
                    _simulator.writeln(nsr.getNSName().toString());
                    printField(2, nsr, null, extra, typeInfo, constr);
                } else {
                    _simulator.writeln(nsr.toString() + "\n");
                }
            }
        } else {
            _simulator.writeln("Error: record \"" + context[2] + "\" not found\n");
        }
    }
    
    /**
     * nsf.getType() indexes this array directly, so it must return 0 to 4.
     */
    static final String[] TYPE_NAMES = {
        "!! unknown !!",
        "String", "Record", "object", "RecordRef"
    };
    
    /**
     * Writes one descriptive line for the field, then optional type and constraint blocks, then
     * recurses into a record's children with indent raised by 2. indent picks a prefix of PAD, so
     * it must not exceed PAD's length. Example: a top-level field at indent 2 gets two leading
     * spaces, and its children get four.
     */
    void printField(int indent, NSField nsf, String file, boolean extra, boolean typeInfo,
                    boolean constr) {
        // circular references from record refs can go on indefinitely
        
        String name = nsf.getName();
        if (name == null) {
            name = "<none>";
        }
        
        boolean isRec = (nsf instanceof NSRecord);
        NSRecord nsr = null;
        NSRecordRef nsrr = null;
        
        if (isRec) {
            nsr = (NSRecord)nsf;
        }
        
        boolean isRecRef = (nsf instanceof NSRecordRef);
        
        if (isRecRef) {
            nsrr = (NSRecordRef)nsr;
        }
        
        // The line is built from padding, name, type label, dimension count, min and max, plus
        // flags that appear only when set. nillable and the any-URI list also require -extra.
        // Model type, closed, preserve, named, leading, registered and domain apply only to
        // NSRecord fields. A record reference ends with the referenced record's name in braces, or
        // ? when nsrr is null.
        String info = PAD.substring(0, indent) +
                      name +
                      " " + TYPE_NAMES[nsf.getType()] + "[" + nsf.getDimensions() + "]" +
                      (nsf.isOptional() ? " opt" : "") +
                      (nsf.isAttribute() ? " attr" : "") +
                      (nsf.isText()? " text" : "") +
                      (extra && nsf.isNillable()? " nil" : "") +
                      (nsf.anyMode() != 0 ? " any=" + nsf.anyModeName() : "") +
                      (extra && (nsf.anyMode() != 0) ?
                          " {" + nsf.getAnyURIList() + "}" : "") +
                      " min=" + nsf.getMin() +
                      " max=" + nsf.getMax() +
                      (isRec ? (" " + nsr.modelTypeName()) : "") +
                      (isRec ? (nsr.isClosed() ? " closed" : "") : "") +
                      (isRec ? (nsr.isPreserveText() ? " preserve" : "") : "") +
                      (isRec ? (nsr.isNamedText() ? " named" : "") : "") +
                      (isRec ? (nsr.isLeadingText() ? " leading" : "") : "") +
                      (isRec ? (nsr.isSchemaRegistered() ? " registered" : "") : "") +
                      ((isRec && extra && (nsr.getSchemaDomain() != null)) ?
                          " domain=" + nsr.getSchemaDomain() : "") +
                      (isRecRef ? " {" + (nsrr != null ? nsrr.getNSRecord().getNSName().toString() : "?") + "}"  : "");

        if (file == null) {
            _simulator.writeln(info);
        } else {
            _simulator.writeToFile(file, info, true);
        }
        
        ContentType ct = nsf.getContentType();
        
        // The type and constraint blocks are built in one buffer and written together. This
        // happens only when the field has a content type and -typeinfo or -constraints was given.
        if (ct != null && (typeInfo || constr)) {
           StringBuilder buffer = new StringBuilder();
           if (typeInfo) {
               formatTypeInfo(ct, buffer, indent);
           }
           if (constr) {
               formatConstraintInfo(ct, buffer, indent);
           }
           if (file == null) {
               _simulator.writeln(buffer.toString());
           } else {
               _simulator.writeToFile(file, buffer.toString(), true);
           }
        }
        
        // A reference names its target in its line but is never expanded, so recursion stops here;
        // only plain records descend into their fields.
        if (isRecRef) {
            return;
        }
        
        if (isRec) {
            NSField[] fields = ((NSRecord)nsf).getFields();
            for (int i=0; i < fields.length; i++) {
                printField(indent+2, fields[i], file, extra, typeInfo, constr);
            }
        }
    }
    
    /**
     * Appends a framed description of a datatype, each nested block indented 2 more. It recurses
     * into the base type, and for an InterDatatype into its datatype reference and target types.
     * ct must be a Datatype, because it is cast without a check. The base chain ends at a type
     * whose base is null.
     */
    void formatTypeInfo(ContentType ct, StringBuilder info, int indent) {
        
        String prefix = PAD.substring(0, indent+2) + "-- ";
        Datatype dt = (Datatype)ct;
        Datatype base = dt.getBase();
        info.append(prefix + "=============================\n");
        info.append(prefix + "ncname=" + dt.getName() + " Wm-Builtin-Name=" + dt.getSourceName() + "\n");
        info.append(prefix + "internalType: " + dt.getInternalTypeName() + " union=" + dt.isUnionType() + " list=" + dt.isListType() + "\n");
        Schema owner = dt.getOwner();
        // Owners that are not NSSchema instances are left out.
        if (owner != null && (owner instanceof NSSchema)) {
           info.append(prefix + "owning schema: " + ((NSSchema)owner).getNSName() + "\n");
        }
        if (base != null) {
           info.append(prefix + "base name=" + base.getName() + " type=" + base.getType() + "\n");
           info.append(prefix + "base ...\n");
           formatTypeInfo(base, info, indent+2);
        } else {
           info.append(prefix + "base=null\n");
        }
        QName pq = dt.getPrimitiveQName();
        if (pq != null) {
            info.append(prefix + "W3CprimQName=" + pq + "\n");
        }
        info.append(prefix +
                    "primType=" + dt.getPrimitiveType() + 
                    " primName=" + dt.getPrimitiveName() + "\n");
        
        Constraint[] cons = dt.getConstraints();
        
        // All constraints go on one line, each in formatCons form and followed by a space.
        if (cons != null && cons.length > 0) {
           String out = "";
           for (Constraint c : cons) {
              out = out + formatCons(c) + " ";
           }
           info.append(prefix + "cons: " + out + "\n");
        }

        IData fac = dt.getFacets();
        if (fac != null) {
            info.append(prefix + "facets: " + IDataToString(fac) + "\n");
        }
        
        // Each entry of the type hierarchy gets its own line.
        HashSet th = dt.getTypeHeirarchy();
        
        if (th != null) {
           Object[] tho = th.toArray();
           if (tho != null && tho.length > 0) {
              for (Object o : tho) {
                 info.append(prefix + "hierarchy=" + o + "\n");
              }
           }
        }
        
        SimpleType str = null;
              
        // An InterDatatype adds flags, a datatype reference and two target lists, and each
        // non-null type in them is expanded recursively.
        if (dt instanceof InterDatatype) {
           InterDatatype idt = (InterDatatype)dt;
           
           info.append(
                       prefix + "inter -- useAnony: " + idt.useAnonyType() +
                       " targetOwnerName: " + idt.getTargetOwnerName() + "\n");
           
           str = idt.getDataTypeRef(); 
           if (str != null) {
               info.append(prefix + "datatypeRef ...\n");
               formatTypeInfo(str, info, indent+2);
           }
           
           QName[] targNames = idt.getTargetNames();
           if (targNames != null && targNames.length > 0) {
               info.append(prefix + "targetNames: " + listToString(targNames) + "\n");
           }
           
           SimpleType[] stList = null;
           stList = idt.getTargets();
           
           if (stList != null) {
              info.append(prefix + "targets: " + listToString(stList) + "\n");
              for (SimpleType st : stList) {
                 if (st != null) {
                    // This identity check skips a target that is the same object as the reference
                    // already expanded above. Equal but distinct objects are still expanded.
                    if (st == str) {
                        info.append(prefix + "*** same as typeref\n");
                    } else {
                        formatTypeInfo(st, info, indent+2);
                    } 
                 }
              }
           }
           
           stList = idt.getTargetTypes();
           
           if (stList != null) {
              info.append(prefix + "targetTypes: " + listToString(stList) + "\n");
              for (SimpleType st : stList) {
                 if (st != null) {
                     if (st == str) {
                         info.append(prefix + "*** same as typeref\n");
                     } else {
                         formatTypeInfo(st, info, indent+2);
                     }                     
                 }
              }
           }
        }
        
        info.append(prefix + "=============================\n");
    }
    
    /**
     * Adds the base name and constraints, but only for a datatype that is an instance and has a
     * base; any other type adds nothing. ct must be a Datatype.
     */
    void formatConstraintInfo(ContentType ct, StringBuilder info, int indent) {
        String prefix = PAD.substring(0, indent+2) + "-- ";
        Datatype dt = (Datatype)ct;
        Datatype base = dt.getBase();
        
        if (dt.isInstance() && base != null) {
           info.append(prefix + "base=" + base.getName() + "\n");
        
           Constraint[] cons = dt.getConstraints();
        
           if (cons != null && cons.length > 0) {
              String out = "";
              for (Constraint c : cons) {
                 out = out + formatCons(c) + " ";
              }
              info.append(prefix + "cons: " + out + "\n");
           }
        } 
    }
    
    
    /**
     * Its length limits how deep indentation can go, because substring throws when indent exceeds
     * it.
     */
    static final String PAD = "                               "; // indentation padding for field levels

    /**
     * Looks up a Values by name. If none is found and the pipeline object is a Values[], the array
     * is wrapped in a new Values under the same key so appendReport can render it. A non-option
     * fourth token sends the report to that file; a name found neither way produces an error line.
     */
    void printValues(String[] context, boolean extra) {  
        Values val = _simulator.getValues(context[2]);

        if (val == null) {
            Object o = _simulator.getPipeLineObject(context[2]);
            if (o instanceof Values[]) {
                val = new Values();
                val.put(context[2], o);
            }
        }

        if (val != null) {
           StringBuffer sb = new StringBuffer();   
            appendReport(sb, 0, val, extra);
            if (context.length > _minimumTokens + 1 && !context[3].startsWith("-")) {
                _simulator.writeToFile(context[3], sb.toString(), false); 
            } else {
                _simulator.write(sb.toString() + "\n");
            }
        } else {
            _simulator.write("Error: values \"" + context[2] + "\" not found\n"); 
        }
    }
    
    // 1       2      3             
    // print   object  name 
    void printObject(String[] context) {
        String vname = context[2];
        Object o = varRef(vname, _simulator.getPipeLine());
           if (o != null) {
               // Any fourth token, even one starting with a dash, is used as the output file, and
               // the append flag from -append is passed with the write.
               if (context.length > _minimumTokens + 1) {
                _simulator.writeToFile(context[3], o.toString(), append);
            } else {
                _simulator.write(o.toString() + "\n");
            }
        } else {
            _simulator.write("Error: object \"" + context[2] + "\" not found\n"); 
        }
    }

    /**
     * Prints the generated markup of a pipeline object that is an XML Document. A missing object
     * or any other type produces an error line. If generating markup throws, a stack trace is
     * printed and nothing is written.
     */
    void printNode(String[] context) {
        Object o = _simulator.getPipeLineObject(context[2]);
        
        if (o == null) {   
            _simulator.write("Error: node \"" + context[2] + "\" not found\n");
            return;
        }
        
        if (o instanceof Document) {
           StringBuffer sb = new StringBuffer();   
           Document doc = (Document)o;
           try {
              doc.appendGeneratedMarkup(sb);
              
              if (context.length > _minimumTokens + 1) {
                 _simulator.writeToFile(context[3], sb.toString(), false);
              } else {
                 _simulator.writeln(sb.toString());
              }
           } catch (Exception ex) {
               ex.printStackTrace();
            }
        } else {
           _simulator.writeln("Error: \"" + context[2] + "\" is not a node"); 
        }
    }
    
    void printSchema(String[] context) {      
        // The namespace object is cast to NSSchema, so a name that refers to another kind of node
        // throws ClassCastException; only a null result reaches the error line.
        NSSchema nss = (NSSchema) _simulator.getNamespaceObject(context[2]); 
        
        if (nss != null) {
            if (context.length > _minimumTokens + 1) {          
               _simulator.writeToFile(context[3], nss.toString(), false);
            } else {
               _simulator.write(nss.toString() + "\n");
            }
        } else {
            _simulator.write("Error: schema \"" + context[2] + "\" not found\n"); 
        }
    } 
    
    /**
     * history takes no name, so an optional filename sits at index 2.
     */
    void printHistory(String[] context) {
        if (context.length > _minimumTokens) {          
           _simulator.writeToFile(context[2], _simulator.getHistory(), false);
        } else {
           _simulator.write(_simulator.getHistory());
        }
    }

    void printRegistry(String[] context) {
        print(context, SchemaRegistry.current().toString());
    }

    void printHomeDir(String[] context) {
        _simulator.writeln("home directory: " + _simulator.getHomeDirectory());
    }
    
    void printPipeline(String[] context) {
        // The heading goes to the console even when the report itself is written to a file.
        _simulator.writeln("Pipeline ...");
        StringBuffer sb = new StringBuffer();   
        appendReport(sb, 0, _simulator.getPipeLine());
        print(context, sb.toString());
    }

    /**
     * Used by the name-free types: a third token names the output file; otherwise output goes to
     * the console.
     */
    void print(String[] context, String output) {
        if (context.length > _minimumTokens) {          
           _simulator.writeToFile(context[2], output, false);
        } else {
           _simulator.write(output);
        }
    }

    /**
     * Lists each TestResult recorded by report commands as its name and outcome, then a totals
     * line. Example: outcomes true, false, true give Pass: 2 Fail: 1.
     */
    void printReport(String[] context) {
        StringBuffer sb = new StringBuffer();
        int pass = 0;
        int fail = 0;
        for (TestResult tr : Simulator.results) {
            if (tr._outcome) {
                pass++;
            } else {
                fail++;
            }
            sb.append(tr._name + " " + tr._outcome + "\n");
        }
        // The result lines and the pass/fail totals line are written in one call to print.
        sb.append("Pass: " + pass + " Fail: " + fail + '\n');
        print(context, sb.toString());
    }
    
    /**
     * Formats one constraint as type=<facet> name=<name> <values> fixed=<flag>, with the values
     * listed by listToString.
     */
    String formatCons(Constraint c) {
       StringBuilder sb = new StringBuilder();
       sb.append("type=");
       sb.append(c.getFacetType());
       sb.append(" name=");
       sb.append(c.getName());
       sb.append(" ");
       sb.append(listToString(c.getValue()));
       sb.append(" fixed=");
       sb.append(c.getFixed());
       return sb.toString();
    }

}
