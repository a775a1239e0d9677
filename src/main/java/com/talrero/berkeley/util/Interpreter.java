package com.talrero.berkeley.util;

import com.talrero.berkeley.guiutil.GuiUtil;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.PlainDocument;

public class Interpreter
{

   public interface Command
   {
      final static int ANY_COUNT = -1;

      /**
       * Returns the names that this command responds to. Should contain the long
       * name and any short names, separated by spaces.
       */
      String getCommandNames();

      /**
       * Gets a usage message. A usage message might be something like
       * "help [<var>]\t- print metadata about a variable"
       */
      String getUsage();

      /**
       * Runs a command. Returns a result object, or null if none.
       * 
       * @param interp
       *           The interpreter object.
       * @param commandName
       *           The command that was entered.
       * @param args
       *           The list of argument values (if any).
       */
      Object invoke(Interpreter interp, String commandName, String[] args) throws Exception;

      /** Returns the minimum number of arguments expected. */
      int getMinArgCount();

      /** Returns the maximum number of arguments expected. */
      int getMaxArgCount();
   }

   public abstract class BaseCommand implements Command
   {
      public String getUsage()
      {
         return getCommandNames() + " ??";
      }

      public int getMinArgCount()
      {
         return ANY_COUNT;
      }

      public int getMaxArgCount()
      {
         return ANY_COUNT;
      }

      /**
       * Bad input prints the parse error and yields 0; "exit abc" therefore exits with code 0.
       */
      public int intArg(String val)
      {
         int result = 0;
         try
         {
            result = Integer.parseInt(val);
         }
         catch (Exception e)
         {
            writeln(e.toString());
         }
         return result;
      };
   }

   class ExitCommand extends BaseCommand
   {
      public String getCommandNames()
      {
         return "exit";
      }

      public String getUsage()
      {
         return "exit\t\t- Exit the console";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         int exitCode = 0;
         if (args.length > 0)
         {
            exitCode = intArg(args[0]);
         }
         stop(exitCode);
         return null;
      }

      public int getMinArgCount()
      {
         return 0;
      }

      public int getMaxArgCount()
      {
         return 1;
      }
   }

   class HelloCommand extends BaseCommand
   {
      public String getCommandNames()
      {
         return "hello";
      }

      public String getUsage()
      {
         return "Command just to use as a template";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         writeln("Hello: " + Arrays.asList(args));
         return null;
      }

      public int getMinArgCount()
      {
         return ANY_COUNT;
      }

      public int getMaxArgCount()
      {
         return ANY_COUNT;
      }
   }

   class DumpCommand extends BaseCommand
   {
      public String getCommandNames()
      {
         return "dump";
      }

      public String getUsage()
      {
         return "dump <variable>\t- Print the JavaBean contents of a variable";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         Object var = _variables.get(args[0]);
         if (var != null)
         {
            return BeanDebugger.dumpBeanDeep(var).toString();
         }

         return "Error, unknown variable '" + args[0] + "'";
      }

      public int getMinArgCount()
      {
         return 1;
      }

      public int getMaxArgCount()
      {
         return 1;
      }
   }

   class DebugCommand extends BaseCommand
   {
      public String getUsage()
      {
         return "debug <on/off>\t\t- Turns debugging on or off";
      }

      public String getCommandNames()
      {
         return "debug";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         // Anything other than "on" in any case, including typos, turns debugging off.
         if (args[0].toLowerCase().equals("on"))
         {
            _debug = true;
         }
         else
         {
            _debug = false;
         }
         return null;
      }

      public int getMinArgCount()
      {
         return 1;
      }

      public int getMaxArgCount()
      {
         return 1;
      }
   }

   class HelpCommand extends BaseCommand
   {
      public String getCommandNames()
      {
         return "help";
      }

      public String getUsage()
      {
         return "help [<variable>]\t- Prints this message, or metadata about a variable";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         if (args.length == 0)
         {
            if (_debug)
            {
               writeln("--Debugging ON--");
            }
            else
            {
               writeln("--Debugging OFF--");
            }
            writeln("--Commands--");
            Iterator iter = _commands.values().iterator();
            while (iter.hasNext())
            {
               Command c = (Command) iter.next();
               writeln(c.getUsage());
            }
            writeln("\n");
            // Reuses the vars command so variables are listed after the command summary.
            runCommand("vars", null, null);
         }
         else
         {
            String item = args[0];
            Class helpClass;
            Object var = _variables.get(item);
            if (var != null)
            {
               helpClass = var.getClass();
               writeln("Variable '" + item + "' is of type '" + helpClass.getName() + "' with methods:");
            }
            else
            {
               helpClass = findClass(item);
               if (helpClass == null)
               {
                  writeln("Error, no help on item '" + item + "'");
                  return null;
               }
               else
               {
                  writeln("Class '" + helpClass.getName() + "' has methods: ");
               }
            }
            Method[] meths = helpClass.getMethods();
            for (int i = 0; i < meths.length; i++)
            {
               writeln(meths[i]);
            }
         }
         return null;
      }

      public int getMinArgCount()
      {
         return 0;
      }

      public int getMaxArgCount()
      {
         return 1;
      }
   }

   class VarsCommand extends BaseCommand
   {
      public String getCommandNames()
      {
         return "vars";
      }

      public String getUsage()
      {
         return "vars\t\t- Lists the currently defined variables";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         Iterator iter = _variables.entrySet().iterator();
         writeln("--Variables--");
         while (iter.hasNext())
         {
            Map.Entry entry = (Map.Entry) iter.next();
            String className = "<unknown>";
            if (entry.getValue() != null)
               className = entry.getValue().getClass().getName();
            writeln(entry.getKey() + " (" + className + ")" + "\t" + entry.getValue());
         }
         return null;
      }

      public int getMinArgCount()
      {
         return 0;
      }

      public int getMaxArgCount()
      {
         return 0;
      }
   }

   public final static String NEW_OPERATION = "_NEW_";

   class NewCommand extends BaseCommand
   {
      int _argCounter = 0;

      public String getUsage()
      {
         return "new <class name> arg1 arg2...\t- Creates a new object";
      }

      public String getCommandNames()
      {
         return "new";
      }

      public int getMinArgCount()
      {
         return 1;
      }

      public int getMaxArgCount()
      {
         return ANY_COUNT;
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         // See if there was an argument assignment
         String argAssignment = null;
         if (!commandName.equals("new"))
            argAssignment = commandName;

         // ctorArgs keeps the same length as args: the class-name slot becomes NEW_OPERATION so
         // lookupAndRunMethod picks constructors, and the rest are the constructor arguments.
         String[] ctorArgs = new String[args.length];
         ctorArgs[0] = NEW_OPERATION;
         if (args.length > 1)
            System.arraycopy(args, 1, ctorArgs, 1, args.length - 1);

         Class targetClass = findClass(args[0]);
         if (targetClass != null)
         {
            lookupAndRunMethod(null, ctorArgs, argAssignment, targetClass);
         }
         else
         {
            writeln("Error, unknown class '" + args[0] + "'");
         }
         return null;
      }
   }

   class DeleteCommand extends BaseCommand
   {
      public String getUsage()
      {
         return "delete <variable> ...\t- Deletes a variable";
      }

      public String getCommandNames()
      {
         return "delete";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         if (_variables.containsKey(args[0]))
         {
            _variables.remove(args[0]);
         }
         else
         {
            return "Error, unknown variable '" + args[0] + "'";
         }
         return null;
      }

      public int getMinArgCount()
      {
         return 1;
      }

      public int getMaxArgCount()
      {
         return 1;
      }
   }

   class ImportCommand extends BaseCommand
   {
      public String getCommandNames()
      {
         return "import imports";
      }

      public String getUsage()
      {
         return "import(s) [<package>]\t- Lists imports, or adds a package to the import list";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         if (args.length == 0)
         {
            writeln("--Imports--");
            Iterator iter = _imports.iterator();
            while (iter.hasNext())
            {
               writeln(iter.next());
            }
         }
         else
         {
            for (int i = 0; i < args.length; i++)
            {
               _imports.add(args[i]);
            }
         }
         return null;
      }

      public int getMinArgCount()
      {
         return 0;
      }

      public int getMaxArgCount()
      {
         return ANY_COUNT;
      }
   }

   class HistoryCommand extends BaseCommand
   {
      public String getCommandNames()
      {
         return "history";
      }

      public String getUsage()
      {
         return "history [clear/nnn]\t- Lists command history, or clears history, or executes nth command";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         if (args.length == 0)
         {
            Iterator iter = _history.iterator();
            int count = 1;
            while (iter.hasNext())
            {
               writeln(count + ": " + iter.next());
               count++;
            }
         }
         else if (args[0].equals("clear"))
         {
            // A fresh list replaces the old one; history browsing keeps its offset, which is only
            // reset when the next command is recorded.
            _history = new Vector();
         }
         else
         {
            // A non-numeric argument other than "clear" throws NumberFormatException, which
            // runCommand reports. Numbers are 1-based, matching the listing.
            int line = Integer.parseInt(args[0]);
            writeln("Found line " + line);
            if (line > 0 && line <= _history.size())
            {
               String cmd = (String) _history.get(line - 1);
               processCommand(cmd);
            }
            else
            {
               writeln("Invalid command number " + line);
            }
         }

         return null;
      }

      public int getMinArgCount()
      {
         return 0;
      }

      public int getMaxArgCount()
      {
         return 1;
      }
   }

   class PrintCommand extends BaseCommand
   {
      public String getUsage()
      {
         return "print <variable> ... [-/--]\t- Prints contents of a variable.\n\t\tUse - to supress inherited fields, -- to also suppress non public fields";
      }

      public String getCommandNames()
      {
         return "print";
      }

      public Object invoke(Interpreter interp, String commandName, String[] args) throws Exception
      {
         boolean suppressInherited = false;
         boolean suppressNonPublic = false;
         int skipOpt = 0;
         StringBuffer result = new StringBuffer();

         // The last argument is checked for "-"/"--" options; min count 1 guarantees it exists.
         // "print -" treats the option as the only argument and prints nothing.
         String opt = args[args.length - 1];
         if (opt.equals("-"))
         {
            suppressInherited = true;
            skipOpt = 1;
         }
         else if (opt.equals("--"))
         {
            suppressInherited = true;
            suppressNonPublic = true;
            skipOpt = 1;
         }

         for (int i = 0; i < args.length - skipOpt; i++)
         {
            Object o = _variables.get(args[i]);
            if (o != null)
            {
               result.append(args[i] + ":\n");

               Field[] fields = getAllFields(o, !suppressInherited, !suppressNonPublic, true);
               for (int f = 0; f < fields.length; f++)
               {
                  Field field = fields[f];
                  field.setAccessible(true);
                  result.append("  ");
                  result.append(field.getName());
                  result.append(" = ");
                  try
                  {
                     Object val = field.get(o);
                     // A null field value throws here; the exception text is printed as the value.
                     result.append(val.toString());
                  }
                  catch (Exception e)
                  {
                     result.append(e.toString());
                  }
                  result.append("\n");
               }
            }
            else
            {
               result.append("Error: unknown variable '" + args[i] + "'\n");
            }
            result.append("\n");
         }
         return result.toString();
      }

      public int getMinArgCount()
      {
         return 1;
      }

      public int getMaxArgCount()
      {
         return ANY_COUNT;
      }
   }

   protected Field[] getAllFields(Object object, boolean includeInherited, boolean includeNonPublic,
         boolean sortResults)
   {
      Field template[] = new Field[0];
      LinkedList result = new LinkedList();
      Class cls = object.getClass();
      // With includeNonPublic false, getFields already covers every public field in the hierarchy,
      // so the loop runs once. Declared fields are otherwise collected from the subclass up,
      // stopping before Object.
      while (cls != Object.class)
      {
         if (!includeNonPublic)
         {
            Field[] local = cls.getFields();
            if (includeInherited)
            {
               result.addAll(Arrays.asList(local));
            }
            else
            {
               // getFields() also returns inherited public fields, so keep
               // only the ones declared by this class
               for (int i = 0; i < local.length; i++)
               {
                  if (local[i].getDeclaringClass().equals(cls))
                     result.add(local[i]);
               }
            }
            break;
         }
         else
         {
            Field[] local = cls.getDeclaredFields();
            result.addAll(Arrays.asList(local));
         }
         if (!includeInherited)
            break;
         cls = cls.getSuperclass();
      }
      // Convert the list to an array to return
      Field res[] = (Field[]) result.toArray(template);
      if (sortResults)
      {
         Arrays.sort(res, new Comparator()
         {
            public int compare(Object o1, Object o2)
            {
               return ((Field) o1).getName().compareTo(((Field) o2).getName());
            }

            public boolean equals(Object obj)
            {
               return obj == this;
            }
         });
      }
      return res;
   }

   Map _variables;
   Map _commands;
   BufferedReader _inputReader;
   /**
    * Whether to keep executing commands (or whether to stop print and exit the
    * loop)
    */
   boolean _keepRunning;
   Set _imports;
   PrintStream _output;
   JTextComponent _textArea;
   PlainDocument _document;
   JDialog _dialog;
   JFrame _frame;
   boolean _debug;
   int _resultCode;
   List _history;
   int _currentHistoryOffset;
   Map _variableCounters; // Used to figure out names for unnamed variables
   static String PROMPT = "> ";
   static Font DISPLAY_FONT = (Font)BerkeleyUtil.object("util.interpreter.displayFont");

   /**
    * Constructs an interpreter that uses the given channels for input and
    * output.
    */
   public Interpreter(InputStream inputChannel, PrintStream outputChannel)
   {
      commonSetup();
      InputStreamReader isr = new InputStreamReader(inputChannel);
      _inputReader = new BufferedReader(isr);
      _output = outputChannel;
      init();
   }

   /**
    * Constructs an interpreter.
    * 
    * @param textArea
    *           The GUI element to display data in.
    */
   public Interpreter(JTextComponent textArea)
   {
      commonSetup();
      _textArea = textArea;
      setupTextArea();
      init();
   }

   /**
    * Constructs a graphical interpreter.
    * 
    * @param owner
    *           The owner window. This determines whether the dialog appears on
    *           top of the owner frame, or if a separate frame is used. In any
    *           case, if owner==null no host window frame can be found and a
    *           separate frame will be created.
    */
   public Interpreter(Frame owner)
   {
      commonSetup();
      _textArea = new JTextArea();
      setupTextArea();

      JScrollPane scroll = new JScrollPane(_textArea);
      scroll.setPreferredSize(new Dimension(700, 400));

      if (owner == null)
      {
         // Create a special frame
         _frame = new JFrame("Interpreter");
         _frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
         _frame.getContentPane().add(scroll);
         _frame.pack();
         _frame.setVisible(true);
      }
      else
      {
         // Create the dialog
         _dialog = new JDialog(owner, false);
         _dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         _dialog.getContentPane().add(scroll);
         _dialog.pack();
         _dialog.setLocationRelativeTo(owner);
         _dialog.setVisible(true);
      }
      init();
   }

   public void show()
   {
      if (_dialog != null)
      {
         _dialog.setVisible(true);
      }
      else if (_frame != null)
      {
         _frame.setVisible(true);
      }
   }

   public void hide()
   {
      if (_dialog != null)
      {
         _dialog.setVisible(false);
      }
      else if (_frame != null)
      {
         _frame.setVisible(false);
      }
   }

   private void commonSetup()
   {
      _variables = new HashMap();
      _commands = new HashMap();
      _imports = new HashSet();
      _variableCounters = new HashMap();
      _history = new Vector();
   }

   private void setupTextArea()
   {
      _textArea.setFont(DISPLAY_FONT);
      // Setup an Enter action
      Action enterAction = new AbstractAction()
      {
         public void actionPerformed(ActionEvent event)
         {
            acceptLineFromTextArea();
         }
      };
      Keymap k = _textArea.getKeymap();
      k.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterAction);

      Action prevHistory = new AbstractAction()
      {
         public void actionPerformed(ActionEvent event)
         {
            showPreviousCommand();
         }
      };
      k.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Event.CTRL_MASK), prevHistory);

      Action nextHistory = new AbstractAction()
      {
         public void actionPerformed(ActionEvent event)
         {
            showNextCommand();
         }
      };
      k.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Event.CTRL_MASK), nextHistory);
   }

   private void init()
   {
      addCommand(new ExitCommand());
      addCommand(new NewCommand());
      addCommand(new DeleteCommand());
      addCommand(new VarsCommand());
      addCommand(new HelpCommand());
      addCommand(new ImportCommand());
      addCommand(new PrintCommand());
      addCommand(new DebugCommand());
      addCommand(new DumpCommand());
      addCommand(new HistoryCommand());

      // Initialize on default imports
      ImportCommand ic = new ImportCommand();
      String[] importList = { "java.lang", "java.util", "java.io", "java.awt", "javax.swing" };
      try
      {
         ic.invoke(this, "import", importList);
      }
      catch (Exception e)
      {
         reportCommandError("On init: ", e);
      }
   }

   /**
    * Adds a command to this interpreter's runnable set.
    */
   public void addCommand(Command c)
   {
      String names = c.getCommandNames();
      // Each space-separated name maps to the same command, so "import" and "imports" both reach
      // ImportCommand. A later command with the same name replaces the earlier one.
      String[] nameset = DatabridgeSystem.parseString(names, " ");
      for (int i = 0; i < nameset.length; i++)
      {
         _commands.put(nameset[i], c);
      }
   }

   /**
    * Adds a variable to this interpreter's symbol table.
    * 
    * @param name
    *           The name of the variable. If this is null a unique name is
    *           created based on the variable's class name.
    * @return The variable's actual name in cases where a name is created.
    */
   public String addVariable(String name, Object value)
   {
      if (name == null)
      {
         // Make up a new name based on the class of this object
         String typeName = DatabridgeSystem.getShortClassName(value);
         // Truncate the name because it gets ridiculous otherwise
         if (typeName.length() > 8)
            typeName = typeName.substring(0, 8);
         Integer varCounter = (Integer) _variableCounters.get(typeName);
         if (varCounter == null)
         {
            varCounter = new Integer(1);
         }
         else
         {
            varCounter = new Integer(varCounter.intValue() + 1);
         }
         _variableCounters.put(typeName, varCounter);
         name = typeName + varCounter.intValue();
         name = name.toLowerCase();
      }
      _variables.put(name, value);
      return name;
   }

   protected void reportCommandError(String msg, Exception e)
   {
      writeln(msg + e.toString());
      if (e instanceof InvocationTargetException)
         writeln("  " + ((InvocationTargetException) e).getTargetException());
      if (_debug)
         writeln(DatabridgeSystem.getStackTraceString(e));
   }

   /**
    * _currentHistoryOffset counts back from the newest entry: 1 is the last command, size() the
    * oldest. 0 means not browsing, so showNextCommand clears the line when it gets back there.
    */
   protected void showPreviousCommand()
   {
      if (_currentHistoryOffset < _history.size())
      {
         _currentHistoryOffset++;
         String cmd = (String) _history.get(_history.size() - _currentHistoryOffset);
         setCurrentLine(cmd);
      }
   }

   protected void showNextCommand()
   {
      if (_currentHistoryOffset > 0)
      {
         _currentHistoryOffset--;
         String cmd = "";
         if (_currentHistoryOffset > 0)
            cmd = (String) _history.get(_history.size() - _currentHistoryOffset);
         setCurrentLine(cmd);
      }
   }

   public void writeln(String line)
   {
      if (_output != null)
      {
         _output.println(line);
      }
      else
      {
         appendToTextArea(line + "\n");
      }
   }

   public void writeln(Object o)
   {
      writeln(o.toString());
   }

   public void writeln(Method m)
   {
      StringBuffer result = new StringBuffer();
      String returnType = DatabridgeSystem.getShortClassNameFromClass(m.getReturnType());
      result.append(new PrintfFormat("%-25s").sprintf(returnType));
      result.append(m.getName());
      result.append("(");
      Class[] params = m.getParameterTypes();
      for (int i = 0; i < params.length; i++)
      {
         if (i > 0)
            result.append(", ");
         result.append(DatabridgeSystem.getShortClassNameFromClass(params[i]));
      }
      result.append(")");
      writeln(result);
   }

   public void write(String msg)
   {
      if (_output != null)
      {
         _output.print(msg);
      }
      else
      {
         appendToTextArea(msg);
      }
   }

   protected void appendToTextArea(String msg)
   {
      // Swing components must only be changed on the event thread. Other threads block in
      // invokeAndWait until the text is appended.
      if (SwingUtilities.isEventDispatchThread())
      {
         if (_textArea instanceof JTextArea)
         {
            ((JTextArea) _textArea).append(msg);
            GuiUtil.showLastLine((JTextArea) _textArea);
         }
         else if (_textArea instanceof JEditorPane)
         {
            JEditorPane ep = (JEditorPane) _textArea;
            int lastPos = ep.getDocument().getEndPosition().getOffset();
            try
            {
               // The document end offset is one past its content, because of the trailing newline
               // every Swing document has, so inserting at lastPos - 1 adds text before it.
               ep.getDocument().insertString(lastPos - 1, msg, null);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
         // The caret is always moved to the end so the next typed command goes on the last line.
         moveCaretToEnd();
      }
      else
      {
         try
         {
            SwingUtilities.invokeAndWait(new AsyncWrite(msg));
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * Only run() is used; the Thread is never started, it serves as a Runnable for invokeAndWait.
    */
   class AsyncWrite extends Thread
   {
      String _msg;

      public AsyncWrite(String msg)
      {
         _msg = msg;
      }

      public void run()
      {
         appendToTextArea(_msg);
      }
   }

   protected void moveCaretToEnd()
   {
      try
      {
         int endPos;
         if (_textArea instanceof JTextArea)
         {
            JTextArea tA = (JTextArea) _textArea;
            if (tA.getLineCount() > 0)
            {
               endPos = tA.getLineEndOffset(tA.getLineCount() - 1);
               tA.setCaretPosition(endPos);
            }
         }
         else
         {
            Element root = _textArea.getDocument().getDefaultRootElement();
            if (root.getElementCount() > 0)
            {
               endPos = root.getElement(root.getElementCount() - 1).getEndOffset();
               _textArea.setCaretPosition(endPos - 1);
            }
         }
      }
      catch (Exception e)
      {
         System.err.println(e);
      }

   }

   protected void debug(Object msg)
   {
      if (_debug)
      {
         if (msg instanceof Method)
         {
            writeln((Method) msg);
         }
         else
         {
            writeln(msg);
         }
      }
   }

   protected void setCurrentLine(String val)
   {
      try
      {
         int startPos;
         int endPos;
         int caretLine;

         if (_textArea instanceof JTextArea)
         {
            JTextArea tArea = (JTextArea) _textArea;

            if (tArea.getLineCount() > 0)
            {
               // Replaces the text after the prompt on the caret's line. It assumes the line
               // starts with PROMPT; the line's newline, which the last line lacks, is kept.
               caretLine = tArea.getLineOfOffset(tArea.getCaretPosition());
               startPos = tArea.getLineStartOffset(caretLine);
               endPos = tArea.getLineEndOffset(caretLine);
               if (caretLine < tArea.getLineCount() - 1) endPos--;
               startPos += PROMPT.length();
               tArea.getDocument().remove(startPos, endPos - startPos);
               tArea.getDocument().insertString(startPos, val, null);
               tArea.setCaretPosition(startPos + val.length());
            }
         }
      }
      catch (Exception e)
      {
         reportCommandError("setCurrentLine: ", e);
      }
   }

   public void write(Object o)
   {
      write(o.toString());
   }

   /**
    * Synchronized writes the result code and stop flag under the same lock; the polling loop reads
    * the flag without locking.
    */
   public synchronized void stop(int resultCode)
   {
      _resultCode = resultCode;
      _keepRunning = false;
      hide();
   }

   public int getResultCode()
   {
      return _resultCode;
   }

   public void run(boolean modal)
   {
      if (_output != null)
      {
         runOnConsole();
      }
      else
      {
         runOnTextArea(modal);
      }
   }

   /** Runs the interpreter, getting entry from the text area. */
   protected void runOnTextArea(boolean modal)
   {
      _keepRunning = true;
      write(PROMPT);
      _textArea.grabFocus();
      if (modal)
      {
         // In modal mode the calling thread polls every 200 ms until stop clears _keepRunning;
         // commands run on the event thread through the Enter key action.
         while (_keepRunning)
         {
            try
            {
               Thread.currentThread().sleep(200);
            }
            catch (InterruptedException e)
            {
               return;
            }
         }
      }
   }

   protected void acceptLineFromTextArea()
   {
      int caretPos = _textArea.getCaretPosition();
      try
      {
         String line = null;
         if (_textArea instanceof JTextArea)
         {
            JTextArea tArea = (JTextArea) _textArea;

            int lineNum = tArea.getLineOfOffset(caretPos);
            int startPos = tArea.getLineStartOffset(lineNum);
            int endPos = tArea.getLineEndOffset(lineNum);
            // The line's newline, which the last line lacks, is dropped. The prompt is stripped
            // only when the line actually starts with it.
            line = tArea.getText(startPos, endPos - startPos);
            if (line.endsWith("\n")) line = line.substring(0, line.length() - 1);
         }
         else
         {
            Element root = _textArea.getDocument().getDefaultRootElement();
            int lineNum = root.getElementIndex(caretPos);
            int startPos = root.getElement(lineNum).getStartOffset();
            int endPos = root.getElement(lineNum).getEndOffset();
            line = _textArea.getText(startPos, endPos - startPos - 1);
         }
         if (line.startsWith(PROMPT))
         {
            line = line.substring(PROMPT.length());
         }

         // Command output starts on a fresh line, and the next prompt is written only after the
         // command finishes.
         writeln("");
         processCommand(line);
         write(PROMPT);
      }
      catch (BadLocationException e)
      {
         // Try to ignore bad input
      }
   }

   protected void runOnConsole()
   {
      _keepRunning = true;
      while (_keepRunning)
      {
         write(PROMPT);
         String nextCommand;
         try
         {
            nextCommand = _inputReader.readLine();
         }
         catch (IOException e)
         {
            e.printStackTrace();
            return;
         }
         // A null line at end of input ends the console loop.
         if (nextCommand == null)
         {
            return;
         }
         processCommand(nextCommand);
      }
   }

   /**
    * Each input line is first recorded in history (except history commands and empty lines), then
    * tokenized, then dispatched: built-in command, method on a variable, static method on a class,
    * in that order.
    */
   protected void processCommand(String nextCommand)
   {
      // Add the command to the history for later re-use, unless
      // it's a "history" command
      if (!nextCommand.equals("history") && !nextCommand.startsWith("history ") && nextCommand.length() > 0)
      {
         _history.add(nextCommand);
         _currentHistoryOffset = 0;
      }

      // Clean up the command by ensuring there's a word
      // separator between every element
      int dotIdx = nextCommand.indexOf('.');
      int spcIdx = nextCommand.indexOf(' ');
      if (dotIdx >= 0 && (dotIdx < spcIdx || spcIdx < 0))
      {
         // If there's a dot but either
         // (a) there's no space or
         // (b) the space is after the dot
         // Then change the dot to a space
         nextCommand = nextCommand.substring(0, dotIdx) + " " + nextCommand.substring(dotIdx + 1);
      }

      // StreamTokenizer by default parses numbers, treats '/' as a comment char and ' as a quote;
      // the settings below adjust that so command syntax survives tokenizing.
      StringReader reader = new StringReader(nextCommand);
      StreamTokenizer tokenizer = new StreamTokenizer(reader);
      // Only deal with double quotes (single quotes must be allowed inside
      // the strings we deal with)
      tokenizer.quoteChar('\"');
      tokenizer.wordChars('\'', '\'');
      tokenizer.wordChars('/', '/');

      // But allow '=' chars in our tokenizing
      tokenizer.wordChars('=', '=');
      // '@' must stay inside words so "@name" arrives intact at lookupAndRunMethod, which replaces
      // it with the stored variable.
      tokenizer.wordChars('@', '@');
      tokenizer.wordChars('_', '_');
      // Also allow - to be in words (so that things like -- will work)
      tokenizer.wordChars('-', '-');

      StringBuffer builtToken;
      try
      {
         // Lines whose first token is not a word (empty line, number, quoted string) are silently
         // ignored.
         if (tokenizer.nextToken() == StreamTokenizer.TT_WORD)
         {

            String command = tokenizer.sval;
            // Will create a new String array from this list
            String[] template = new String[0];
            // List of arguments (temporary until converted to String[])
            LinkedList argList = new LinkedList();
            // Buffer of the last token
            builtToken = new StringBuffer();
            // Read the remaining tokens
            while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
            {
               // Characters that are neither word chars nor quotes arrive one at a time; they are
               // glued into builtToken until the next word or quoted string, then emitted as one
               // argument.
               if (tokenizer.ttype == StreamTokenizer.TT_WORD || tokenizer.ttype == '\"')
               {
                  // If there's stuff in the "token" accumulator,
                  // then add it as an argument
                  if (builtToken.length() > 0)
                  {
                     argList.add(builtToken.toString());
                     builtToken.setLength(0);
                  }
                  // Add this as an argument
                  // No quotes needed (StreamTokenizer strips quotes)
                  argList.add(tokenizer.sval);
               }
               else if (tokenizer.ttype > 0)
               {
                  // Just a random character, append it
                  builtToken.append((char) tokenizer.ttype);
               }
               else if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
               {
                  // Add this parsed number as an argument
                  double num = tokenizer.nval;
                  if (num == (long) num)
                     argList.add(Long.toString((long) num));
                  else
                     argList.add(Double.toString(num));
               }
            }
            // Flush any remaining accumulated characters as an argument
            if (builtToken.length() > 0)
            {
               argList.add(builtToken.toString());
            }

            // Convert to an array
            String[] args = (String[]) argList.toArray(template);

            // See if there was an argument assignment
            String argAssignment = null;
            int equPos = command.indexOf('=');
            // equPos > 0 rather than >= 0, so a command starting with '=' is not treated as an
            // assignment with an empty name.
            if (equPos > 0)
            {
               argAssignment = command.substring(0, equPos);
               command = command.substring(equPos + 1);
               command = command.trim();
            }

            if (!runCommand(command, args, argAssignment))
            {
               try
               {
                  // Variables are tried before classes, so a variable named like an imported class
                  // (e.g. "Date") hides the class for static calls.
                  if (!runVariableCommand(command, args, argAssignment) && !runStaticCommand(command, args, argAssignment))
                  {
                     writeln("Error: Unknown command '" + nextCommand + "'.");
                  }
               }
               catch (Exception e)
               {
                  reportCommandError("Error: ", e);
               }
            }
            else
            {
               writeln("");
            }
         }
      }
      catch (IOException e)
      {
         writeln(e);
      }
   }

   /**
    * Tries to run a built-in command.
    * 
    * @return true if the command was handled, false if not.
    */
   public boolean runCommand(String command, String[] args, String argAssignment)
   {
      // Treat missing args as an empty list
      String[] nullArgs = new String[0];
      if (args == null)
         args = nullArgs;

      // See if this is a (built-in) command
      Command cmd = (Command) _commands.get(command);
      if (cmd != null)
      {
         // See how many arguments we have. If there are too
         // few/many (as determined by the command) then note
         // the error.
         int min = cmd.getMinArgCount();
         int max = cmd.getMaxArgCount();
         if (min != Command.ANY_COUNT && args.length < min)
         {
            String ending = min != 1 ? "s" : "";
            writeln("Error. Too few arguments. Must supply at least " + min + " argument" + ending);
            return true;
         }
         if (max != Command.ANY_COUNT && args.length > max)
         {
            String ending = max != 1 ? "s" : "";
            writeln("Error. Too many arguments. Must supply at most " + max + " argument" + ending);
            return true;
         }

         try
         {
            // Hack here. If this is a "new" command, then just pass
            // it the variable name (if it's an assignment expression)
            if (cmd instanceof NewCommand)
            {
               if (argAssignment != null)
               {
                  command = argAssignment;
               }
            }

            Object result = cmd.invoke(this, command, args);
            // String results of ordinary commands are printed, other non-null results are stored
            // as variables. NewCommand returns null itself, since lookupAndRunMethod already
            // stored the object.
            if (result instanceof String && !(cmd instanceof NewCommand))
            {
               writeln(result);
            }
            else
            {
               if (result != null)
               {
                  writeln(addVariable(argAssignment, result));
               }
            }
         }
         catch (Exception e)
         {
            reportCommandError(command, e);
         }
         return true;
      }
      return false;
   }

   public boolean runVariableCommand(String command, String[] args, String argAssignment) throws Exception
   {
      // See if it's a method call on a known variable
      Object var = _variables.get(command);
      if (var != null)
      {
         lookupAndRunMethod(var, args, argAssignment, null);
         return true;
      }
      return false;
   }

   public boolean runStaticCommand(String command, String[] args, String argAssignment) throws Exception
   {
      // See if it's a static method call
      Class cls = findClass(command);
      if (cls != null)
      {
         lookupAndRunMethod(null, args, argAssignment, cls);
         return true;
      }
      return false;
   }

   /**
    * Returns an array of args, without the first one, which is assumed to be a
    * method name.
    * 
    * @param returnObjectArray
    *           Must be assigned to an Object[] or String[] result.
    */
   protected Object[] truncateArgs(String[] inArgs, boolean returnObjectArray)
   {
      Object[] args;
      if (returnObjectArray)
      {
         // Skip the first arg (the method name)
         args = new Object[inArgs.length - 1];
      }
      else
      {
         args = new String[inArgs.length - 1];
      }
      if (args.length > 0)
      {
         System.arraycopy(inArgs, 1, args, 0, args.length);
      }
      return args;
   }

   /**
    * fullArgs[0] is the method name, or NEW_OPERATION for a constructor; the remaining entries are
    * the arguments. A non-null target wins over targetClass. Results go through
    * processResultValue; lookup and invocation failures are reported, not thrown, apart from
    * failures in the chained getter calls.
    */
   protected void lookupAndRunMethod(Object target, String[] fullArgs, String argAssignment, Class targetClass) throws Exception
   {
      // The first argument is the method name
      String methodName = fullArgs[0];
      // Copy arguments to a sublist (skip first)
      Object[] args = truncateArgs(fullArgs, true);

      // Now see if any of our arguments are references to variables
      // We expect an '@' sign to indicate this
      for (int i = 0; i < args.length; i++)
      {
         String arg = (String) args[i];
         // "@name" is replaced by the variable's object; an unknown name leaves the literal
         // "@name" string in place.
         if (arg.startsWith("@"))
         {
            String ref = arg.substring(1);
            Object var = _variables.get(ref);
            if (var != null)
            {
               // Replace the argument with the object we found
               args[i] = var;
            }
         }
      }

      // See if they want to use the class object of the passed
      // Class parameter or the class of the passed target instance. We
      // want to use the passed class object in some cases.
      if (target != null)
         targetClass = target.getClass();

      // In this case we'll have to walk a "chain" of
      // methods to get to the next and final one. This
      // chain is indicated with dot separators
      String[] invokeSequence = DatabridgeSystem.parseString(methodName, ".");

      // A dotted method name such as "getParent.getName" calls each leading part as a no-argument
      // method, then resolves the last part against the result's class. A null anywhere in the
      // chain ends the call with no output.
      if (invokeSequence.length > 1)
      {
         // Invoke everything except the last one as methods
         // (note that the last one will then be assumed to either
         // be a method or a field)
         Object currentTarget = target;
         for (int i = 0; i < invokeSequence.length - 1; i++)
         {
            debug("Looking for chained method '" + invokeSequence[i] + "' on class '" + targetClass.getName() + "'");
            Method meth = targetClass.getMethod(invokeSequence[i], (Class[]) null);
            currentTarget = meth.invoke(currentTarget, (Object[]) null);
            if (currentTarget == null)
            {
               // Encountered a null in the chain of invocations
               break;
            }
            targetClass = currentTarget.getClass();
         }
         if (currentTarget == null)
         {
            // Skip execution and just return, because we
            // encountered a null return along the way
            return;
         }
         target = currentTarget;
         // Now that we've invoked all the intermediate methods,
         // change the method target to the last element in the
         // sequence
         methodName = invokeSequence[invokeSequence.length - 1];
      }

      try
      {
         // Now try to find a method with that name having
         // arguments matching the given ones.
         // Iterate through all methods instead of calling getMethod()
         // because we want any argument types to match by assignment
         // instead of exact class type.

         AccessibleObject matchingMethod = null;
         AccessibleObject possibleMatch = null;
         // If there are no args, just look for a method with no parameters
         // This lets us pick up member variables as well
         if (args == null || args.length == 0)
         {
            try
            {
               // Ask for a zero length argument list
               if (methodName.equals(NEW_OPERATION))
               {
                  matchingMethod = targetClass.getConstructor((Class[]) null);
               }
               else
               {
                  matchingMethod = targetClass.getMethod(methodName, (Class[]) null);
               }
            }
            catch (NoSuchMethodException e)
            {
               // See if it's actually a field
               try
               {
                  Field field = targetClass.getDeclaredField(methodName);
                  field.setAccessible(true);
                  // Found a field (probably a member variable)
                  Object val = field.get(target);
                  processResultValue(val, argAssignment);
                  return;
               }
               catch (NoSuchFieldException noFieldEx)
               {
                  // Giving up, throw the original method exception instead
                  throw e;
               }
            }
         }
         else
         {
            // Must have one or more arguments. Iterate through methods
            // to look for one with that count and set of arguments.

            // TODO: This doesn't compare parameter types between the
            // method and the arguments to find the closest match.
            // It should.

            Object[] methods;
            if (methodName.equals(NEW_OPERATION))
            {
               methods = targetClass.getConstructors();
            }
            else
            {
               methods = targetClass.getMethods();
            }
            debug("Looking for method '" + methodName + "'");

            for (int i = 0; i < methods.length; i++)
            {
               String methName;
               Class[] paramTypes;
               if (methods[i] instanceof Method)
               {
                  methName = ((Method) methods[i]).getName();
                  paramTypes = ((Method) methods[i]).getParameterTypes();
               }
               else
               {
                  methName = ((Constructor) methods[i]).getName();
                  paramTypes = ((Constructor) methods[i]).getParameterTypes();
               }

               // possibleMatch holds only the first method whose name starts with the typed text;
               // it is shown as a hint when no exact match is found.
               if (methName.startsWith(methodName) && possibleMatch == null)
               {
                  // If the method starts with the same name, stash it
                  // as a possible match in case we can't find an exact one
                  possibleMatch = (AccessibleObject) methods[i];
               }

               // See if the name matches, or we're looking for a ctor and this
               // is one
               if (methods[i] instanceof Constructor || methName.equals(methodName))
               {
                  // Try to match up parameters and arguments
                  Class[] argTypes = paramTypes;
                  if (argTypes.length == args.length)
                  {
                     // If we get matches for all of these, then ok...
                     boolean match = true;
                     for (int argIdx = 0; argIdx < argTypes.length; argIdx++)
                     {
                        debug(methods[i]);
                        // A String argument that does not fit the parameter type is converted with
                        // TypeParserFormatter. The converted value is written back into args, so a
                        // later candidate sees the converted objects instead of the original
                        // strings.
                        if (!argTypes[argIdx].isAssignableFrom(args[argIdx].getClass()))
                        {
                           try
                           {
                              Object newArg = TypeParserFormatter.parseString(args[argIdx].toString(), argTypes[argIdx]);
                              if (newArg != null)
                              {
                                 args[argIdx] = newArg;
                              }
                              else
                              {
                                 match = false;
                              }
                           }
                           catch (NumberFormatException e)
                           {
                              // Got an error parsing to a number, so this is no match
                              // (NOTE: If the object parameter is a String, it will ALWAYS parse)
                              match = false;
                           }
                        }
                     }
                     // The first candidate in reflection order whose count and conversions succeed
                     // is used; there is no ranking by closeness.
                     if (match)
                     {
                        debug("Found method match");
                        matchingMethod = (AccessibleObject) methods[i];
                        break;
                     }
                  }
               }
            }
         }

         if (matchingMethod != null)
         {
            // Good, we found a method matching that arg count/types
            // Try to invoke it
            Object res = null;
            if (matchingMethod instanceof Method)
            {
               res = ((Method) matchingMethod).invoke(target, args);
            }
            else
            {
               res = ((Constructor) matchingMethod).newInstance(args);
            }

            processResultValue(res, argAssignment);
            return;
         }
         else
         {
            // Couldn't find a method. See if there was a possible
            // match
            writeln("Couldn't find matching method.");
            if (possibleMatch != null)
            {
               writeln("Possible match is: " + possibleMatch);
            }
         }
      }
      catch (Exception e)
      {
         reportCommandError("Error running method '" + methodName + "': ", e);
         return;
      }
   }

   protected Class findClass(String className)
   {
      // See if it's a known class
      try
      {
         // The name is first tried as written, then under each imported package in HashSet order.
         // If two packages have a class with the same simple name, which one wins is not defined.
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         // See if it's an imported class
         Iterator iter = _imports.iterator();
         while (iter.hasNext())
         {
            String pkg = (String) iter.next();
            try
            {
               // Try to find a class in this package with that name
               return Class.forName(pkg + "." + className);
            }
            catch (ClassNotFoundException e2)
            {
            }
         }
      }
      return null;
   }

   protected void processResultValue(Object result, String argAssignment)
   {
      if (result != null)
      {
         // If it was a String and no assignment
         // write the result. Otherwise assign it to a variable.
         if (result instanceof String && argAssignment == null)
         {
            writeln(result);
         }
         else
         {
            writeln(addVariable(argAssignment, result));
         }
      }
   }

   public static void main(String[] args)
   {
      Interpreter i = new Interpreter((Frame) null);
      i.run(true);
      System.exit(i.getResultCode());
   }

}
