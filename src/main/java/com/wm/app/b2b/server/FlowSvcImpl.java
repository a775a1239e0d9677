/*
 * Runs a flow service's step tree directly on the caller's pipeline, which each step reads and
 * changes in place. baseInvoke makes a fresh FlowState and sets it on the current InvokeState for
 * the run, restoring the previous one afterwards, then hands the root to run, which dispatches
 * each step by its class. Exit steps travel up as the Exit exception until run, sequence or retry
 * reaches the step they leave; other exceptions mark the state's exception path and keep moving
 * up. Map steps and the branch switch resolve slash paths, with optional [n] indexes, through the
 * static get, put and delete helpers.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.flow.FlowState;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Values;

/**
 * A flow service: its steps (flow.xml in its node folder) run on the pipeline. A sequence runs
 * its steps until one fails ("exit-on" FAILURE, the default), one succeeds (SUCCESS) or all have
 * run (DONE); an invoke runs a service between its input and output maps; a map copies, sets and
 * drops pipeline values; a branch runs the child named by the value at its "switch" path
 * ("$null" when there is none, "$default" for any other); a retry runs its children again on the
 * outcome "repeat-on" names, up to "count" times; an exit leaves its parent, the loop or the
 * flow, failing with its message when its signal is FAILURE.
 */
public class FlowSvcImpl extends BaseService
{
    /**
     * The root of the steps, loaded by validate while null; if it stays null, an invoke returns
     * the pipeline unchanged.
     */
    protected FlowRoot gFlowRoot;

    public FlowSvcImpl(Package pkg, NSName name, Values nodeDef)
    {
        super(pkg, name, NSServiceType.create("flow", "default"));
        if (nodeDef != null)
            setNodeValues(nodeDef);
        initAcl();
    }

    public FlowRoot getFlowRoot()
    {
        return gFlowRoot;
    }

    public void setFlowRoot(FlowRoot root)
    {
        gFlowRoot = root;
    }

    /** Reads the steps from flow.xml when the service has none yet. */
    public void validate()
    {
        // Loads only when no root is set, so a root given through setFlowRoot is kept; a failed
        // load leaves null and the next invoke tries again.
        if (gFlowRoot == null && getPackage() != null)
            gFlowRoot = FlowManager.loadFlow((Package) getPackage(), getNSName());
        initAcl();
    }

    public Values baseInvoke(Values pipeline) throws Exception
    {
        return Values.use(baseInvoke((IData) pipeline));
    }

    public IData baseInvoke(IData pipeline) throws Exception
    {
        if (gFlowRoot == null)
            validate();
        // Each call gets its own FlowState; the caller's state is saved in old, so a nested flow
        // invoke works on its own state and the outer one is put back in finally.
        FlowState st = new FlowState(gFlowRoot);
        InvokeState is = InvokeState.getCurrentState();
        FlowState old = is == null ? null : is.getFlowState();
        if (is != null)
            is.setFlowState(st);
        try
        {
            if (gFlowRoot != null)
                run(gFlowRoot, pipeline, st);
        }
        catch (Exit e)
        {
            // An exit that reached the top of the flow: a FAILURE exit becomes a ServiceException
            // carrying its message, while any other exit just ends the flow with the pipeline as
            // it stands.
            if (e.exit.isFailure())
                throw new ServiceException(FlowExceptionBundle.class, FlowExceptionBundle.EXIT_FAILURE, "", e.exit.getFailureMessage());
        }
        finally
        {
            // Runs whether the steps finished or threw, so the state is always marked done and the
            // caller's flow state restored.
            st.setDone(true);
            if (is != null)
                is.setFlowState(old);
        }
        return pipeline;
    }

    /** An exit step taken, travelling up to the step it leaves. */
    static class Exit extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        /**
         * The exit step itself; its "from" label is also the exception message, and its signal
         * decides whether the step it stops at fails.
         */
        final FlowExit exit;

        Exit(FlowExit exit)
        {
            super(exit.getFrom());
            this.exit = exit;
        }
    }

    private void run(FlowElement e, IData pipeline, FlowState st) throws Exception
    {
        // The current step is recorded before anything runs, and an exit the state already holds
        // is raised before this step does any work; a step of any other class does nothing.
        st.setCurrent(e);
        if (st.getExit() != null)
            throw new Exit(st.getExit());
        try
        {
            if (e instanceof FlowInvoke)
                invoke((FlowInvoke) e, pipeline, st);
            else if (e instanceof FlowMap)
                map((FlowMap) e, pipeline);
            else if (e instanceof FlowBranch)
                branch((FlowBranch) e, pipeline, st);
            else if (e instanceof FlowRetry)
                retry((FlowRetry) e, pipeline, st);
            else if (e instanceof FlowExit)
                throw new Exit((FlowExit) e);
            else if (e instanceof FlowSequence || e instanceof FlowRoot)
                sequence(e, pipeline, st);
        }
        catch (Exit x)
        {
            String from = x.exit.getFrom();
            // The exit stops at this step for $parent when the step has no parent, $flow at the
            // root, $loop at a retry, or a label equal to this step's name, unless the step is the
            // exit itself.
            boolean leavesThis = "$parent".equals(from) && e.getParent() == null
                || "$flow".equals(from) && e instanceof FlowRoot
                || "$loop".equals(from) && e instanceof FlowRetry
                || from != null && from.equals(e.getName()) && !(e instanceof FlowExit);
            // Only a success exit is absorbed here; a failing one keeps travelling so sequence or
            // baseInvoke can turn it into a ServiceException.
            if (!leavesThis || x.exit.isFailure())
                throw x;
        }
        catch (Exception x)
        {
            // Marks the exception path before the error moves up; Exit is caught above, so exits
            // never reach this.
            st.setExceptionPath();
            throw x;
        }
    }

    private void sequence(FlowElement seq, IData pipeline, FlowState st) throws Exception
    {
        // A missing exit-on, or any value other than SUCCESS or DONE, acts as FAILURE: the first
        // step that throws ends the sequence with its exception.
        String exitOn = seq.getAttribute("exit-on");
        FlowElement[] steps = seq.getNodes();
        for (int i = 0; i < steps.length; i++)
        {
            try
            {
                run(steps[i], pipeline, st);
                // With SUCCESS the first step that completes without throwing ends the sequence,
                // and the steps after it are skipped.
                if ("SUCCESS".equalsIgnoreCase(exitOn))
                    return;
            }
            catch (Exit x)
            {
                // A $parent exit thrown by a direct child that is not itself a sequence or branch
                // ends this sequence here: a failing one raises its message, a successful one
                // returns normally.
                if ("$parent".equals(x.exit.getFrom()) && !(steps[i] instanceof FlowSequence || steps[i] instanceof FlowBranch))
                {
                    if (x.exit.isFailure())
                        throw new ServiceException(FlowExceptionBundle.class, FlowExceptionBundle.EXIT_FAILURE, "", x.exit.getFailureMessage());
                    return;
                }
                throw x;
            }
            catch (Exception x)
            {
                // Under DONE or SUCCESS a failed step is passed over; if every step fails, the
                // sequence still ends normally.
                if ("DONE".equalsIgnoreCase(exitOn) || "SUCCESS".equalsIgnoreCase(exitOn))
                    continue;
                throw x;
            }
        }
    }

    private void invoke(FlowInvoke inv, IData pipeline, FlowState st) throws Exception
    {
        // The input map, the call and the output map all act on the same pipeline; when the
        // service returns a different IData, its entries are copied over the pipeline before the
        // output map runs.
        if (inv.getInputMap() != null)
            map(inv.getInputMap(), pipeline);
        IData out = Service.doInvoke(inv.getService(), pipeline);
        if (out != null && out != pipeline)
            merge(out, pipeline);
        if (inv.getOutputMap() != null)
            map(inv.getOutputMap(), pipeline);
    }

    private void branch(FlowBranch b, IData pipeline, FlowState st) throws Exception
    {
        // A missing value selects the child named "$null"; any other value is matched by its
        // toString against the child names.
        Object v = get(pipeline, new MapWmPathInfo(b.getAttribute("switch")).getPathItems(), 0);
        String key = v == null ? "$null" : v.toString();
        FlowElement[] steps = b.getNodes();
        FlowElement chosen = null;
        for (int i = 0; i < steps.length && chosen == null; i++)
            if (key.equals(steps[i].getName()))
                chosen = steps[i];
        // This second pass runs only when no name matched, and $default is taken only for a
        // present value: switch 3 with children "1" and "$default" runs $default, while a missing
        // value with no $null child runs nothing.
        for (int i = 0; i < steps.length && chosen == null; i++)
            if (v != null && "$default".equals(steps[i].getName()))
                chosen = steps[i];
        if (chosen != null)
            run(chosen, pipeline, st);
    }

    private void retry(FlowRetry r, IData pipeline, FlowState st) throws Exception
    {
        // A missing or unreadable count stays 0, so the first pass always ends the retry; a
        // negative count removes the limit.
        int count = 0;
        try
        {
            count = Integer.parseInt(r.getAttribute("count"));
        }
        catch (Exception e)
        {
        }
        // Any repeat-on other than SUCCESS repeats on failure.
        boolean onSuccess = "SUCCESS".equalsIgnoreCase(r.getAttribute("repeat-on"));
        for (int i = 0; ; i++)
        {
            try
            {
                sequence(r, pipeline, st);
                // For count 2 and repeat-on SUCCESS the body runs three times, ending after pass i
                // = 2; without repeat on success, the first pass that completes ends the retry.
                if (!onSuccess || (count >= 0 && i >= count))
                    return;
            }
            catch (Exit x)
            {
                // A non-failing exit from $loop ends the retry quietly; every other exit moves up.
                if ("$loop".equals(x.exit.getFrom()) && !x.exit.isFailure())
                    return;
                throw x;
            }
            catch (Exception e)
            {
                // With repeat on FAILURE and count 2 the body gets up to three passes and the
                // third failure is rethrown; with repeat on SUCCESS any failure is rethrown at
                // once.
                if (onSuccess || (count >= 0 && i >= count))
                    throw e;
            }
        }
    }

    //-----------------------------------------------------------------
    // maps

    private void map(FlowMap m, IData pipeline) throws Exception
    {
        FlowElement[] steps = m.getNodes();
        for (int i = 0; i < steps.length; i++)
        {
            if (steps[i] instanceof FlowMapCopy)
            {
                FlowMapCopy c = (FlowMapCopy) steps[i];
                Object v = get(pipeline, c.getParsedFrom().getPathItems(), 0);
                // A copy from a missing or null value does nothing; otherwise it always overwrites
                // the target.
                if (v != null)
                    put(pipeline, c.getParsedTo().getPathItems(), 0, v, true);
            }
            else if (steps[i] instanceof FlowMapSet)
            {
                FlowMapSet s = (FlowMapSet) steps[i];
                Object v = s.getInput();
                // Substitution applies only to string inputs with the variables flag set; the set
                // then keeps its own overwrite flag.
                if (v instanceof String && s.isVariables())
                    v = substitute((String) v, pipeline);
                put(pipeline, s.getParsedPath().getPathItems(), 0, v, s.isOverwrite());
            }
            else if (steps[i] instanceof FlowMapDelete)
                delete(pipeline, ((FlowMapDelete) steps[i]).getParsedPath().getPathItems(), 0);
        }
    }

    /**
     * Replaces each %path% pair with the pipeline value at "/" + path, or with nothing when
     * absent; a lone % and the text after it are copied as they are. "a%x%b" with x = 5 gives
     * "a5b".
     */
    private static String substitute(String s, IData pipeline)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length())
        {
            int a = s.indexOf('%', i);
            int b = a < 0 ? -1 : s.indexOf('%', a + 1);
            if (a < 0 || b < 0)
            {
                sb.append(s.substring(i));
                break;
            }
            sb.append(s.substring(i, a));
            Object v = get(pipeline, new MapWmPathInfo("/" + s.substring(a + 1, b)).getPathItems(), 0);
            sb.append(v == null ? "" : v.toString());
            i = b + 1;
        }
        return sb.toString();
    }

    /**
     * "items[2]" gives "items"; a name starting with '[' is kept whole.
     */
    private static String fieldName(WmPathItem item)
    {
        String n = item.getName();
        int b = n.indexOf('[');
        return b > 0 ? n.substring(0, b) : n;
    }

    /**
     * "items[2]" gives 2; a missing suffix or a non-number such as "items[x]" gives -1.
     */
    private static int index(WmPathItem item)
    {
        String n = item.getName();
        int b = n.indexOf('[');
        if (b < 0 || !n.endsWith("]"))
            return -1;
        try
        {
            return Integer.parseInt(n.substring(b + 1, n.length() - 1));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Takes the named field at each level, picks element n when the item is indexed, and descends
     * only into IData. A missing field, an index past the end or a non-IData value before the last
     * item gives null, as does an empty path.
     */
    static Object get(IData d, WmPathItem[] path, int at)
    {
        if (d == null || at >= path.length)
            return null;
        IDataCursor c = d.getCursor();
        Object v = c.first(fieldName(path[at])) ? c.getValue() : null;
        c.destroy();
        int i = index(path[at]);
        if (i >= 0)
            v = v instanceof Object[] && i < ((Object[]) v).length ? ((Object[]) v)[i] : null;
        if (at == path.length - 1)
            return v;
        return v instanceof IData ? get((IData) v, path, at + 1) : null;
    }

    private static void put(IData d, WmPathItem[] path, int at, Object value, boolean overwrite)
    {
        String name = fieldName(path[at]);
        int i = index(path[at]);
        IDataCursor c = d.getCursor();
        boolean found = c.first(name);
        // For an indexed item on an existing array, the array is grown to i + 1 with the same
        // component type when i is past its end, and the longer array replaces the field.
        if (i >= 0 && found && c.getValue() instanceof Object[])
        {
            Object[] arr = (Object[]) c.getValue();
            if (i >= arr.length)
            {
                Object[] a = (Object[]) java.lang.reflect.Array.newInstance(arr.getClass().getComponentType(), i + 1);
                System.arraycopy(arr, 0, a, 0, arr.length);
                arr = a;
                c.setValue(arr);
            }
            c.destroy();
            if (at == path.length - 1)
            {
                if (overwrite || arr[i] == null)
                    arr[i] = value;
                return;
            }
            // A slot before the last item that is not IData is replaced by a new IData so the path
            // can go on.
            if (!(arr[i] instanceof IData))
                arr[i] = IDataFactory.create();
            put((IData) arr[i], path, at + 1, value, overwrite);
            return;
        }
        // On a missing or non-array field the index is ignored and only the plain name is used.
        if (at == path.length - 1)
        {
            // A missing field is inserted; an existing one is replaced only under overwrite or
            // when it holds null.
            if (!found)
                c.insertAfter(name, value);
            else if (overwrite || c.getValue() == null)
                c.setValue(value);
            c.destroy();
            return;
        }
        Object child = found ? c.getValue() : null;
        // A missing or non-IData field in the middle of the path becomes a new IData, replacing
        // any value it held.
        if (!(child instanceof IData))
        {
            child = IDataFactory.create();
            if (found)
                c.setValue(child);
            else
                c.insertAfter(name, child);
        }
        c.destroy();
        put((IData) child, path, at + 1, value, overwrite);
    }

    /**
     * Matches by plain name, so an index is ignored; a missing field or a non-IData value part way
     * leaves the data unchanged.
     */
    private static void delete(IData d, WmPathItem[] path, int at)
    {
        IDataCursor c = d.getCursor();
        if (c.first(fieldName(path[at])))
        {
            if (at == path.length - 1)
                c.delete();
            else if (c.getValue() instanceof IData)
                delete((IData) c.getValue(), path, at + 1);
        }
        c.destroy();
    }

    /**
     * Pipeline keys absent from the output are kept; for each output key, the pipeline's first
     * field of that name is replaced, or a new field is inserted.
     */
    private static void merge(IData from, IData into)
    {
        IDataCursor src = from.getCursor();
        while (src.next())
        {
            IDataCursor dst = into.getCursor();
            if (dst.first(src.getKey()))
                dst.setValue(src.getValue());
            else
                dst.insertAfter(src.getKey(), src.getValue());
            dst.destroy();
        }
        src.destroy();
    }
}
