package com.wm.app.b2b.server.sim;

import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Node;

public class ConvertExp extends Expression {
    static final String HELP_STRING = "Converts an XLMNode To an IS Document \n\nconvert node <node> <document> [-doctype <name>] [-nsdecls <decl>] [-verbose] [-t]\n\n    <node> is a pipeline variable containing the XMLNode to be converted \n    <document> is a pipeline variable to contain the converted IData \n    -doctype <name> specifies the name of the Doctype used as the output template \n    -nodoctype  converts without a Doctye \n    -usedocns   use namespace prefixs from the doctype \n    -mixed  causes mixModel text to be retained \n    -nsdecls <decl>  identifies the pipeline variable containing namespace declarations \n    -verbose displays extra output information \n    -t measures time taken for creation \n\nconvert values <input> <string> \n\n    <input> is the variable containing the Idata \n    <string> is the variable where the output string is placed \n    -doctype <name> specifies the name of the Doctype used as the output template \n    -usedocns   use namespace prefixs from the doctype \n    -nsdecls <decl>  identifies the pipeline variable containing namespace declarations \n    -genreqtags  generate required tags \n\nNotes: \n1. When conflicting options are used -- for example -doctype and -nodoctype -- the last option \n   specified on the command line is used";
    static final String OPTIONAL_VERBOSE = "-verbose";
    static final String OPTIONAL_MEASURE_TIME = "-t";
    static final String OPTIONAL_SAMPLING_RATE = "-s";
    static final String OPTIONAL_DOCTYPE = "-doctype";
    static final String OPTIONAL_NODOCTYPE = "-nodoctype";
    static final String OPTIONAL_MIXED = "-mixed";
    static final String OPTIONAL_NSDECL = "-nsdecls";
    static final String OPTIONAL_USEDOCNS = "-usedocns";
    static final String OPTIONAL_GENREQ = "-genreqtags";
    static final String OPTIONAL_PRES_UNDECNS = "-presundecns";
    static final String OPTIONAL_PRES_NSPOS = "-presnspos";
    static final String OPTIONAL_NIL_AS_NULL = "-nilasnull";
    static final String OPTIONAL_GEN_NIL_TAGS = "-genniltags";

    public ConvertExp(Simulator simulator) {
        super(simulator);
        this._help = HELP_STRING;
        this._minimumTokens = 4;
    }

    @Override
    public void interpret(String[] commandTokens, String command) {
        if (commandTokens.length >= this._minimumTokens) {
            String modifier = commandTokens[1].toLowerCase();
            this._simulator.writeln(new StringBuffer().append("Modifier: ").append(modifier).toString());
            if (modifier.equals("node")) {
                convertNode(commandTokens);
                return;
            } else if (modifier.equals("values")) {
                convertValues(commandTokens);
                return;
            } else {
                throw new SyntaxError("malformed command");
            }
        }
        throw new SyntaxError("malformed command");
    }

    public void convertNode(String[] commandTokens) {
        boolean verbose = false;
        boolean measureTime = false;
        boolean mixed = false;
        boolean usedocns = false;
        long startTime = 0;
        String doctype = null;
        IData nsdecls = null;
        boolean presundecns = false;
        boolean presnspos = false;
        boolean nilasnull = false;
        Object node = this._simulator.getPipeLineObject(commandTokens[2]);
        if (node == null) {
            this._simulator.write(new StringBuffer().append("Error: PipeLine object \"").append(commandTokens[2]).append("\" not found\n").toString());
            return;
        }
        String out = commandTokens[3];
        if (commandTokens.length > this._minimumTokens) {
            // Remaining tokens are options; -doctype and -nsdecls consume the following token
            int index = this._minimumTokens;
            while (true) {
                if (index >= commandTokens.length) {
                    break;
                }
                if (commandTokens[index].equals(OPTIONAL_DOCTYPE)) {
                    index++;
                    if (index >= commandTokens.length) {
                        throw new SyntaxError("malformed command");
                    }
                    doctype = commandTokens[index];
                }
                if (commandTokens[index].equals(OPTIONAL_NODOCTYPE)) {
                    doctype = null;
                }
                if (commandTokens[index].equals(OPTIONAL_NSDECL)) {
                    index++;
                    if (index >= commandTokens.length) {
                        throw new SyntaxError("malformed command");
                    }
                    com.wm.util.Values pipeline = this._simulator.getPipeLine();
                    nsdecls = pipeline.getValues(commandTokens[index]);
                } else if (commandTokens[index].equals(OPTIONAL_MEASURE_TIME)) {
                    measureTime = true;
                } else if (commandTokens[index].equals(OPTIONAL_MIXED)) {
                    mixed = true;
                } else if (commandTokens[index].equals(OPTIONAL_USEDOCNS)) {
                    usedocns = true;
                } else if (commandTokens[index].equals(OPTIONAL_PRES_UNDECNS)) {
                    presundecns = true;
                } else if (commandTokens[index].equals(OPTIONAL_PRES_NSPOS)) {
                    presnspos = true;
                } else if (commandTokens[index].equals(OPTIONAL_NIL_AS_NULL)) {
                    nilasnull = true;
                }
                index++;
            }
        }
        if (measureTime) {
            startTime = System.currentTimeMillis();
        }
        IData pipeline2 = this._simulator.getPipeLine();
        try {
            IDataCursor cursor = pipeline2.getCursor();
            if (cursor.first("errors")) {
                cursor.delete();
            }
            if (doctype != null) {
                ValuesEmulator.put(pipeline2, "documentTypeName", doctype);
                ValuesEmulator.put(pipeline2, "ALT_NS", this._simulator.getNamespace());
                ValuesEmulator.put(pipeline2, "makeArrays", "false");
            }
            if (mixed) {
                ValuesEmulator.put(pipeline2, "mixedModel", "true");
            }
            if (nsdecls != null) {
                ValuesEmulator.put(pipeline2, "nsDecls", nsdecls);
            }
            if (usedocns) {
                ValuesEmulator.put(pipeline2, "useNamespacesOfDocumentType", new Boolean(true));
            }
            if (presundecns) {
                ValuesEmulator.put(pipeline2, "preserveUndeclaredNS", new Boolean(true));
            }
            if (presnspos) {
                ValuesEmulator.put(pipeline2, "preserveNSPositions", new Boolean(true));
            }
            if (nilasnull) {
                ValuesEmulator.put(pipeline2, "treatXsiNilAsNull", new Boolean(true));
            }
            DocumentToRecordService dtrs = new DocumentToRecordService(pipeline2, false);
            dtrs.setIsXTD(true);
            cursor.first(commandTokens[2]);
            Object input = cursor.getValue();
            Object values = dtrs.bind((Node) input);
            if (values != null && (values instanceof IData)) {
                if (cursor.first(commandTokens[3])) {
                    cursor.setValue(values);
                } else {
                    cursor.last();
                    cursor.insertAfter(commandTokens[3], values);
                }
            }
            cursor.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            this._simulator.writeln(new StringBuffer().append("FAILED to convert node using - ").append(commandTokens[2]).toString());
        } finally {
            ValuesEmulator.remove(pipeline2, "documentTypeName");
            ValuesEmulator.remove(pipeline2, "makeArrays");
            ValuesEmulator.remove(pipeline2, "mixedModel");
            ValuesEmulator.remove(pipeline2, "nsDecls");
            ValuesEmulator.remove(pipeline2, "useNamespacesOfDocumentType");
            ValuesEmulator.remove(pipeline2, "preserveUndeclaredNS");
            ValuesEmulator.remove(pipeline2, "preserveNSPositions");
            ValuesEmulator.remove(pipeline2, "treatXsiNilAsNull");
        }
        if (measureTime) {
            long endTime = System.currentTimeMillis();
            this._simulator.writeln(new StringBuffer().append("Creation time is ").append(endTime - startTime).append("ms").toString());
        }
        this._simulator.write("Use \"print values result\" to view complete results\n");
    }

    public void convertValues(String[] commandTokens) {
        boolean verbose = false;
        boolean measureTime = false;
        boolean mixed = false;
        boolean usedocns = false;
        long startTime = 0;
        String doctype = null;
        IData nsdecls = null;
        boolean genreq = false;
        boolean presnspos = false;
        boolean genniltags = false;
        Object document = this._simulator.getPipeLineObject(commandTokens[2]);
        if (document == null) {
            this._simulator.write(new StringBuffer().append("Error: PipeLine object \"").append(commandTokens[2]).append("\" not found\n").toString());
            return;
        }
        String outName = commandTokens[3];
        if (commandTokens.length > this._minimumTokens) {
            // Remaining tokens are options; -doctype and -nsdecls consume the following token
            int index = this._minimumTokens;
            while (true) {
                if (index >= commandTokens.length) {
                    break;
                }
                if (commandTokens[index].equals(OPTIONAL_DOCTYPE)) {
                    index++;
                    if (index >= commandTokens.length) {
                        throw new SyntaxError("malformed command");
                    }
                    doctype = commandTokens[index];
                }
                if (commandTokens[index].equals(OPTIONAL_NSDECL)) {
                    index++;
                    if (index >= commandTokens.length) {
                        throw new SyntaxError("malformed command");
                    }
                    com.wm.util.Values pipeline = this._simulator.getPipeLine();
                    nsdecls = pipeline.getValues(commandTokens[index]);
                } else if (commandTokens[index].equals(OPTIONAL_MEASURE_TIME)) {
                    measureTime = true;
                } else if (commandTokens[index].equals(OPTIONAL_MIXED)) {
                    mixed = true;
                } else if (commandTokens[index].equals(OPTIONAL_USEDOCNS)) {
                    usedocns = true;
                } else if (commandTokens[index].equals(OPTIONAL_GENREQ)) {
                    genreq = true;
                } else if (commandTokens[index].equals(OPTIONAL_PRES_NSPOS)) {
                    presnspos = true;
                } else if (commandTokens[index].equals(OPTIONAL_GEN_NIL_TAGS)) {
                    genniltags = true;
                }
                index++;
            }
        }
        if (measureTime) {
            startTime = System.currentTimeMillis();
        }
        IData pipeline2 = this._simulator.getPipeLine();
        try {
            ValuesEmulator.put(pipeline2, "document", document);
            if (doctype != null) {
                ValuesEmulator.put(pipeline2, "documentTypeName", doctype);
            }
            if (usedocns) {
                ValuesEmulator.put(pipeline2, "useNamespacesOfDocumentType", new Boolean(true));
            }
            if (genreq) {
                ValuesEmulator.put(pipeline2, "generateRequiredTags", new Boolean(true));
            }
            if (nsdecls != null) {
                ValuesEmulator.put(pipeline2, "nsDecls", nsdecls);
            }
            if (presnspos) {
                ValuesEmulator.put(pipeline2, "preserveNSPositions", new Boolean(true));
            }
            if (genniltags) {
                ValuesEmulator.put(pipeline2, "generateNilTags", new Boolean(true));
            }
            String xmldata = RecordToDocumentService.getDocument(pipeline2, false, this._simulator.getNamespace());
            ValuesEmulator.put(pipeline2, outName, xmldata);
        } catch (Exception e) {
            this._simulator.write("Failed to create XML String from values\n");
        } finally {
            ValuesEmulator.remove(pipeline2, "documentTypeName");
            ValuesEmulator.remove(pipeline2, "useNamespacesOfDocumentType");
            ValuesEmulator.remove(pipeline2, "generateRequiredTags");
            ValuesEmulator.remove(pipeline2, "nsDecls");
            ValuesEmulator.remove(pipeline2, "preserveNSPositions");
            ValuesEmulator.remove(pipeline2, "generateNilTags");
        }
        if (measureTime) {
            long endTime = System.currentTimeMillis();
            this._simulator.writeln(new StringBuffer().append("Creation time is ").append(endTime - startTime).append("ms").toString());
        }
        this._simulator.write("Use \"print values result\" to view complete results\n");
    }
}
