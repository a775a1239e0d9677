/*
 * Runs the "delete" command, which needs at least three tokens: the command word, a type and a
 * name. The type is matched case-insensitively. "record" and "schema" run identical logic against
 * the simulator's namespace objects, while "values" and "node" only print "Not implemented". If
 * the name matches a stack held by the simulator, each name in that stack is deleted and the stack
 * itself is discarded. Otherwise the name itself is deleted.
 */
package com.wm.app.b2b.server.sim;

import java.util.Stack;

public class DeleteExp extends Expression {

    static final String HELP_STRING = "Deletes a record or schema from the namespace or an object from the pipeline\n\n" + "delete <object-type> <name> \n\n" + "    <object-type> may be one of: \n" + "        record -- indicating an NSRecord in the namespace \n"
            + "        values -- indiacting a values object in the pipeline \n" + "        node -- indiacting an XMLNode object in the pipeline \n" + "        schema -- indicating an NSSchema in the namespace \n"
            + "    <name> may be one of: \n" + "         an NSName for schema or record \n" + "         a key name for an obkect in the pipeline \n";

    public DeleteExp(Simulator simulator) {
        super(simulator);
        _help = DeleteExp.HELP_STRING;
        _minimumTokens = 3;
    }

    @Override
    public void interpret(String[] context, String original) {
        // For example, "delete record" has two tokens and fails here, while "delete record a" goes
        // on to deleteRecord.
        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        String modifier = context[1].toLowerCase();
        if (modifier.equals("record")) {
            deleteRecord(context);
        } else if (modifier.equals("values")) {
            deleteValues(context);
        } else if (modifier.equals("node")) {
            deleteNode(context);
        } else if (modifier.equals("schema")) {
            deleteSchema(context);
        } else {
            throw new SyntaxError("malformed command");
        }
    }

    void deleteRecord(String[] context) {
        // A non-null stack means the token stands for a group of namespace names rather than a
        // single name.
        Stack stack = _simulator.getStack(context[2]);
        if (stack != null) {
            String[] names = new String[stack.size()];
            // copyInto fills the array in index order, from the bottom of the stack to the top. It
            // throws ArrayStoreException if the stack holds anything other than Strings.
            stack.copyInto(names);
            for (int i = 0; i < names.length; i++) {
                _simulator.removeNamespaceObject(names[i]);
                _simulator.writeln("Deleted - " + names[i] + " successfully");
            }
            // The stack is dropped only after all of its entries are deleted, so reusing the same
            // name later falls through to the single-name branch.
            _simulator.removeStack(context[2]);
        } else {
            _simulator.removeNamespaceObject(context[2]);
            _simulator.writeln("Deleted - " + context[2] + " successfully");
        }
    }

    void deleteValues(String[] context) {
        _simulator.writeln("Not implemented");
    }

    void deleteNode(String[] context) {
        _simulator.writeln("Not implemented");
    }

    void deleteSchema(String[] context) {
        Stack stack = _simulator.getStack(context[2]);
        if (stack != null) {
            String[] names = new String[stack.size()];
            stack.copyInto(names);
            for (int i = 0; i < names.length; i++) {
                _simulator.removeNamespaceObject(names[i]);
                _simulator.writeln("Deleted - " + names[i] + " successfully");
            }
            _simulator.removeStack(context[2]);
        } else {
            _simulator.removeNamespaceObject(context[2]);
            _simulator.writeln("Deleted - " + context[2] + " successfully");
        }
    }
}
