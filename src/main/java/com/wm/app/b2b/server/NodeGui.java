/*
 * AWT window for browsing packages and their Java source files and for running NodeUtil commands
 * on them. The left list holds package names; an action on one lists that package's source files
 * in the center, filtered by the "changed"/"all" choice. A button runs against the last chosen
 * package and opens an activity window. That window shows everything NodeUtil has written to the
 * shared log buffer. The lastPkg and showChanged fields link the list, checkbox and button
 * handlers.
 */
package com.wm.app.b2b.server;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.CharArrayWriter;
import java.io.File;

class NodeGui extends Frame
    implements ActionListener, ItemListener
{

    public NodeGui(NodeUtil nu)
    {
        showChanged = false;
        log = new CharArrayWriter();
        flog = new Frame("Activity");
        fta = new TextArea(10, 40);
        pkgs = new List(10);
        flz = new List(10);
        opt = new Panel();
        chk = new Panel();
        this.nu = nu;
        // NodeUtil's verbose output goes into this buffer, which showLog copies into the activity
        // window.
        nu.setVerbose(log);
        setLayout(new BorderLayout(5, 5));
        add("West", pkgs);
        add("Center", flz);
        add("East", opt);
        add("South", chk);
        // The grid has five rows, but only four buttons are added.
        opt.setLayout(new GridLayout(5, 1));
        chk.setLayout(new FlowLayout(FlowLayout.CENTER));
        CheckboxGroup cbg = new CheckboxGroup();
        Checkbox cb1 = new Checkbox("changed", cbg, false);
        // "all" starts selected, which matches showChanged starting false.
        Checkbox cb2 = new Checkbox("all", cbg, true);
        chk.add(cb1);
        chk.add(cb2);
        Button b1 = new Button("Update");
        Button b2 = new Button("Fragment");
        Button b3 = new Button("Composite");
        Button b4 = new Button("Compile");
        opt.add(b1);
        opt.add(b2);
        opt.add(b3);
        opt.add(b4);
        flog.setLayout(new BorderLayout());
        flog.add("Center", fta);
        flog.pack();
        updatePackageList();
        pkgs.addActionListener(this);
        flz.addActionListener(this);
        cb1.addItemListener(this);
        cb2.addItemListener(this);
        b1.addActionListener(this);
        b2.addActionListener(this);
        b3.addActionListener(this);
        b4.addActionListener(this);
        pack();
    }

    void showLog()
    {
        // The whole buffer replaces the text each time, so the window shows everything logged so
        // far.
        fta.setText(log.toString());
        flog.setVisible(true);
    }

    void updatePackageList()
    {
        pkgs.removeAll();
        String p[] = nu.resources.getPackageList();
        for(int i = 0; i < p.length; i++)
            pkgs.add(p[i]);

    }

    void showPackageNodes(String pkg)
    {
        if(pkg == null)
            return;
        File srcDir = nu.resources.getPackageSourceDir(pkg);
        try
        {
            // If listing fails, the previous file list stays in place, because it is cleared only
            // after the call succeeds.
            String files[] = NodeUtil.getJavaFiles(srcDir, showChanged);
            flz.removeAll();
            for(int i = 0; i < files.length; i++)
                flz.add(NodeUtil.trimToRoot(srcDir, files[i]));

        }
        catch(Exception exception) { }
    }

    public void actionPerformed(ActionEvent ae)
    {
        Object src = ae.getSource();
        String cmd = ae.getActionCommand();
        if(src == pkgs)
        {
            // For an AWT List the action command is the item text, so the chosen package name
            // becomes lastPkg.
            lastPkg = cmd;
            showPackageNodes(cmd);
        } else
        if(src == flz);
        // Buttons do nothing until a package has been chosen; a button's action command defaults
        // to its label.
        if(lastPkg != null && (src instanceof Button))
            try
            {
                nu.log("***** Processing: " + cmd + " *****");
                showLog();
                // Only "Update" runs an operation; the other buttons just log start and end and
                // refresh the file list.
                if(cmd.equals("Update"))
                    nu.update(lastPkg);
                showPackageNodes(lastPkg);
                nu.log("***** Complete: " + cmd + " *****");
                showLog();
            }
            catch(Exception exception) { }
    }

    public void itemStateChanged(ItemEvent ie)
    {
        ie.getSource();
        String cmd = ie.getItem().toString();
        int state = ie.getStateChange();
        // Only the newly selected checkbox of the group is handled.
        if(state == ItemEvent.DESELECTED || cmd == null)
            return;
        if(cmd.equals("all"))
            showChanged = false;
        else
            showChanged = true;
        // Before any package is chosen, lastPkg is null and showPackageNodes returns at once.
        showPackageNodes(lastPkg);
    }

    NodeUtil nu;
    boolean showChanged;
    CharArrayWriter log;
    Frame flog;
    TextArea fta;
    String lastPkg;
    List pkgs;
    List flz;
    Panel opt;
    Panel chk;
}
