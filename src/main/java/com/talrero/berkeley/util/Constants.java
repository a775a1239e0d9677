/*
 * Holds the shared Swing resources used across the UI: fonts, colors, sizes and paints looked up
 * by key through BerkeleyUtil.object, plus icons, images and custom cursors loaded from image
 * files. Every image goes through getIcon, which looks on the classpath first, then in an
 * extension icon directory scanned by getIconPages, and finally returns the shared broken image.
 * The nested classes group resources by area, and each loads its own icons during its own static
 * initialization, on first use. getIconPages puts Widget.ICONS first, ahead of the pages found in
 * the extension directory, and caches the result once Widget is ready. Java runs static
 * initializers in textual order, so fields that other initializers depend on are declared before
 * them.
 */
package com.talrero.berkeley.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Every member is static and created during class initialization, so an exception thrown there,
 * for example a failed cast of a looked-up value, surfaces as ExceptionInInitializerError on first
 * use of the class.
 */
public class Constants {
    /**
     * Plain mutable flags, unlike the looked-up values below; this class itself never reads them.
     */
    public static boolean TOOLBARS_SHOW_TEXT = false;

    public static boolean TOOLBARS_SHOW_ICON = true;

    /**
     * Each looked-up value is fetched once and cast to the declared type; the int fields further
     * down are unboxed from Integer, so a null result there throws NullPointerException while the
     * class initializes.
     */
    public static Font SMALL_FONT = (Font) BerkeleyUtil.object("util.constants.smallFont");

    public static Font SMALL_BUTTON_FONT = (Font) BerkeleyUtil.object("util.constants.smallButtonFont");

    public static Font SMALL_FONT_10 = (Font) BerkeleyUtil.object("util.constants.smallFont10");

    public static Font SMALL_FONT_9 = (Font) BerkeleyUtil.object("util.constants.smallFont9");

    public static Font MENU_FONT = (Font) BerkeleyUtil.object("util.constants.menuFont");

    public static Font NORMAL_TEXT_FONT = (Font) BerkeleyUtil.object("util.constants.normalTextFont");

    public static Font BOLD_TEXT_FONT_11 = (Font) BerkeleyUtil.object("util.constants.boldTextFont11");

    public static Font BOLD_TEXT_FONT_14 = (Font) BerkeleyUtil.object("util.constants.boldTextFont14");

    public static Font MONO_FONT_12 = (Font) BerkeleyUtil.object("util.constants.monoFont12");

    public static Font MENU_FONT_BOLD_12 = (Font) BerkeleyUtil.object("util.constants.menuFontBold12");

    public static ImageIcon PLUS_ICON;

    public static ImageIcon MINUS_ICON;

    public static ImageIcon CHECK_ICON;

    public static ImageIcon ABORT_ICON;

    public static Color TODO_YELLOW = (Color) BerkeleyUtil.object("util.constants.toDoYellow");

    public static Insets BUTTON_INSETS = (Insets) BerkeleyUtil.object("util.constants.buttonInstets");

    public static Dimension DROP_DOWN_BUTTON_SIZE = (Dimension) BerkeleyUtil.object("util.constants.arrowButtonSize");

    public static int LOG_FIELD_WIDTH = (Integer) BerkeleyUtil.object("util.constants.logFieldSize");

    public static int GROUP_MINIMUM_HEIGHT = (Integer) BerkeleyUtil.object("util.constants.groupMinimumHeight");

    public static int GROUP_MINIMUM_WIDTH = (Integer) BerkeleyUtil.object("util.constants.groupMinimumWidth");

    /**
     * This is the first getIcon call made by class initialization, so it can also be the call that
     * triggers getIconPages and the first scan of the extension directory.
     */
    private static ImageIcon broken_image = getIcon("20.X-for-debugging.gif");

    /**
     * Cache for getIconPages; it stays null until Widget.ICONS is available. Having no initializer
     * matters: a value stored while broken_image's getIcon call is running is not overwritten
     * later in class initialization.
     */
    private static IconPage[] ICON_PAGES;

    /**
     * Set by getIconPages and then searched by getIcon as the second place to look; getIcon calls
     * getIconPages first whenever this is still null. Like ICON_PAGES, it has no initializer that
     * could reset it.
     */
    private static JarDirectory _extensionIconDir;

    /**
     * Base directory for the iconlib folder; while null, getIconPages uses the relative path
     * "iconlib". Only getIconPages reads it.
     */
    private static String _iconLibDir;

    // loaded after broken_image so a missing icon falls back to it
    static {
        PLUS_ICON = getIcon("10.plus.gif");
        MINUS_ICON = getIcon("10.minus.gif");
    }

    /**
     * Icons, images and paints used for diagram widgets. Its static initialization runs on first
     * use of Widget, which includes getIconPages reading Widget.ICONS.
     */
    public static class Widget {

        public static Font DEFAULT_DESCRIPTION_FONT = (Font) BerkeleyUtil.object("util.constants.defaultDescriptionFont");

        public static Font DEFAULT_NODE_STATUS_FONT = (Font) BerkeleyUtil.object("util.constants.defaultNodeStatusFont");

        public static int HANDLE_WIDTH = 8;

        public static int HANDLE_HEIGHT = 8;

        /**
         * One JPanel instance shared by every user of this field, created when Widget initializes.
         */
        public static JPanel COMMON_BORDER_OWNER = new JPanel();

        public static int SHADOW_XOFFSET = 2;

        public static int SHADOW_YOFFSET = 2;

        public static Color DEFAULT_BACKGROUND = (Color) BerkeleyUtil.object("util.constants.defaultBackground");

        /**
         * Taken from the ImageIcon loaded for the connector image, so it holds the broken image's
         * picture when that file is not found.
         */
        public static Image ARROW_IMAGE;

        /**
         * Null until the static block below finishes; getIconPages relies on that to tell whether
         * Widget is ready.
         */
        public static ImageIcon[] ICONS;

        public static GradientPaint SILVER_GRADIENT = (GradientPaint) BerkeleyUtil.object("util.constants.silverGradientPaint");

        private static Map _iconNameMap = new HashMap();

        private static String[] _icons;

        public static ImageIcon ABORT_ICON;

        public static ImageIcon COMPUTER_ICON;

        public static ImageIcon FLATSCREEN_ICON;

        public static ImageIcon DECISION_ICON;

        public static ImageIcon ENVELOPE_ICON;

        public static ImageIcon CUBE_ICON;

        public static ImageIcon DATABASE_ICON;

        public static ImageIcon ERROR_ICON;

        public static ImageIcon MANAGER_ICON;

        public static ImageIcon PERSON_ICON;

        public static ImageIcon SERVER_ICON;

        public static ImageIcon TRUCK_ICON;

        public static ImageIcon SPHERE_ICON;

        public static ImageIcon STOPLIGHT_ICON;

        public static ImageIcon GEAR_ICON;

        public static ImageIcon TELEPHONE_ICON;

        public static ImageIcon WAREHOUSE_ICON;

        public static ImageIcon PLATFORM_ICON;

        public static ImageIcon MULTIPLE_DOCS_ICON;

        public static ImageIcon AIRPLANE_ICON;

        public static ImageIcon RAILCAR_ICON;

        public static ImageIcon SHIP_ICON;

        public static ImageIcon TELLER_ICON;

        public static ImageIcon PIECHART_ICON;

        public static ImageIcon BARCHART_ICON;

        public static ImageIcon CONVERSATION_ICON;

        public static ImageIcon MAILBOX_FULL_ICON;

        public static ImageIcon MAILBOX_EMPTY_ICON;

        public static ImageIcon MAILBOX_ICON;

        public static ImageIcon MAINFRAME_ICON;

        public static ImageIcon WEBSERVER_ICON;

        public static ImageIcon WINDOWFLOW_ICON;

        public static ImageIcon BANK_ICON;

        public static ImageIcon LAPTOP_ICON;

        public static ImageIcon BUILDING_ICON;

        public static ImageIcon FACTORY_ICON;

        public static ImageIcon SAFE_ICON;

        public static ImageIcon SUCCESS_ICON;

        public static ImageIcon HEADSET_ICON;

        public static ImageIcon WEBSITE_ICON;

        public static ImageIcon SHOPPINGCART_ICON;

        public static ImageIcon BIKE_ICON;

        public static ImageIcon ORDER_ICON;

        public static ImageIcon STOCKS_ICON;

        public static ImageIcon COURTHOUSE_ICON;

        public static ImageIcon MONEY_ICON;

        public static ImageIcon DOLLARSIGN_ICON;

        public static ImageIcon TAPEDRIVE_ICON;

        public static ImageIcon METROPOLIS_ICON;

        public static ImageIcon TIMER_ICON;

        public static ImageIcon INVOICE_ICON;

        public static ImageIcon WEBSERVICES_ICON;

        public static ImageIcon SPREADSHEET_ICON;

        public static ImageIcon BUILDING2_ICON;

        public static ImageIcon WORKORDER_ICON;

        public static ImageIcon WORKFLOW_ICON;

        public static ImageIcon INLINESUPROCESS_ICON;

        public static ImageIcon REFPROCESS_ICON;

        public static ImageIcon START_ICON;

        public static ImageIcon STOP_ICON;

        static {
            // Each call returns a new ImageIcon, or the shared broken image when the file is found
            // in neither the classpath nor the extension directory.
            ABORT_ICON = getIcon("40.abort.gif");
            COMPUTER_ICON = getIcon("40.computer.gif");
            FLATSCREEN_ICON = getIcon("40.flatscreenpc.gif");
            DECISION_ICON = getIcon("40.decision.gif");
            ENVELOPE_ICON = getIcon("40.envelope.gif");
            CUBE_ICON = getIcon("40.cube.gif");
            DATABASE_ICON = getIcon("40.database.gif");
            ERROR_ICON = getIcon("40.error.gif");
            MANAGER_ICON = getIcon("40.managerper.gif");
            PERSON_ICON = getIcon("40.person.gif");
            SERVER_ICON = getIcon("40.server.gif");
            TRUCK_ICON = getIcon("40.shippingtruck.gif");
            SPHERE_ICON = getIcon("40.sphere.gif");
            STOPLIGHT_ICON = getIcon("40.stoplight.gif");
            GEAR_ICON = getIcon("40.gear.gif");
            TELEPHONE_ICON = getIcon("40.telephone.gif");
            WAREHOUSE_ICON = getIcon("40.warehouse.gif");
            PLATFORM_ICON = getIcon("40.platform.gif");
            MULTIPLE_DOCS_ICON = getIcon("40.documents.multiple.blue.gif");
            AIRPLANE_ICON = getIcon("40.airplane.gif");
            RAILCAR_ICON = getIcon("40.railcar.gif");
            SHIP_ICON = getIcon("40.ship.gif");
            TELLER_ICON = getIcon("40.teller.gif");
            PIECHART_ICON = getIcon("40.piechart.gif");
            BARCHART_ICON = getIcon("40.barchart.gif");
            CONVERSATION_ICON = getIcon("40.conversation.gif");
            MAILBOX_FULL_ICON = getIcon("40.mailbox.full.gif");
            MAILBOX_EMPTY_ICON = getIcon("40.mailbox.empty.gif");
            MAILBOX_ICON = getIcon("40.mailbox.closed.gif");
            MAINFRAME_ICON = getIcon("40.mainframe.gif");
            WEBSERVER_ICON = getIcon("40.webserver.gif");
            WINDOWFLOW_ICON = getIcon("40.window.flowchart.gif");
            BANK_ICON = getIcon("40.skyscraper.bank.gif");
            LAPTOP_ICON = getIcon("40.person.laptop.gif");
            BUILDING_ICON = getIcon("40.skyscraper.blue.gif");
            FACTORY_ICON = getIcon("40.factory.gif");
            SAFE_ICON = getIcon("40.safe.gif");
            SUCCESS_ICON = getIcon("40.success.gif");
            HEADSET_ICON = getIcon("40.person.headset.gif");
            WEBSITE_ICON = getIcon("40.website.gif");
            SHOPPINGCART_ICON = getIcon("40.salesorder.gif");
            BIKE_ICON = getIcon("40.biker.gif");
            ORDER_ICON = getIcon("40.purchaseorder.gif");
            STOCKS_ICON = getIcon("40.stockchart.gif");
            COURTHOUSE_ICON = getIcon("40.courthouse.gif");
            MONEY_ICON = getIcon("40.money.gif");
            DOLLARSIGN_ICON = getIcon("40.dollarsign.gif");
            TAPEDRIVE_ICON = getIcon("40.tapedrive.gif");
            METROPOLIS_ICON = getIcon("40.metropolis.gif");
            TIMER_ICON = getIcon("40.timer.gif");
            INVOICE_ICON = getIcon("40.invoice.gif");
            WEBSERVICES_ICON = getIcon("40.webservices.gif");
            SPREADSHEET_ICON = getIcon("40.spreadsheet.gif");
            BUILDING2_ICON = getIcon("40.skyscraper.blue.tall.gif");
            WORKORDER_ICON = getIcon("40.workorder.gif");
            WORKFLOW_ICON = getIcon("40.workflow.step.gif");
            INLINESUPROCESS_ICON = getIcon("40.inline.subprocess.gif");
            REFPROCESS_ICON = getIcon("40.referenced.process.gif");
            // START_ICON and STOP_ICON, like the window flow, workflow, inline subprocess and
            // referenced process icons above them, are loaded but left out of ICONS.
            START_ICON = getIcon("16.arrow.down.gif");
            STOP_ICON = getIcon("16.arrow.up.gif");

            // Only the Image is kept; the ImageIcon wrapper is dropped.
            ARROW_IMAGE = getIcon("16.connector.detailed.gif").getImage();

            // Assigned last, after every entry has been loaded, so a non-null ICONS means the
            // whole array is ready. Its order becomes the order of the first IconPage built by
            // getIconPages.
            ICONS = new ImageIcon[] {
                    PLATFORM_ICON,
                    GEAR_ICON,
                    SPHERE_ICON,
                    CUBE_ICON,
                    DECISION_ICON,
                    STOPLIGHT_ICON,
                    TIMER_ICON,
                    SUCCESS_ICON,
                    ERROR_ICON,
                    ABORT_ICON,
                    PERSON_ICON,
                    CONVERSATION_ICON,
                    MANAGER_ICON,
                    HEADSET_ICON,
                    LAPTOP_ICON,
                    BIKE_ICON,
                    TRUCK_ICON,
                    AIRPLANE_ICON,
                    RAILCAR_ICON,
                    SHIP_ICON,
                    MAILBOX_EMPTY_ICON,
                    MAILBOX_FULL_ICON,
                    MAILBOX_ICON,
                    ENVELOPE_ICON,
                    TELEPHONE_ICON,
                    TELLER_ICON,
                    SAFE_ICON,
                    MONEY_ICON,
                    DOLLARSIGN_ICON,
                    FACTORY_ICON,
                    WAREHOUSE_ICON,
                    BANK_ICON,
                    BUILDING2_ICON,
                    BUILDING_ICON,
                    COURTHOUSE_ICON,
                    METROPOLIS_ICON,
                    COMPUTER_ICON,
                    FLATSCREEN_ICON,
                    TAPEDRIVE_ICON,
                    SERVER_ICON,
                    MAINFRAME_ICON,
                    WEBSERVER_ICON,
                    DATABASE_ICON,
                    PIECHART_ICON,
                    BARCHART_ICON,
                    SPREADSHEET_ICON,
                    WORKORDER_ICON,
                    INVOICE_ICON,
                    MULTIPLE_DOCS_ICON,
                    SHOPPINGCART_ICON,
                    WEBSERVICES_ICON, STOCKS_ICON, ORDER_ICON,
                    WEBSITE_ICON
            };

        }

        /**
         * Accepts either a plain icon name or a full resource URL string and resolves it through
         * the same search as getIcon, handing the untouched input along for the not-found message.
         */
        public static ImageIcon lookupIcon(String url) {
            String path = url;
            // keep only the part after a jar URL's '!' separator
            int idx = path.indexOf("!");
            // Example: "app.jar!/com/wm/berkeley/icons/40.gear.gif" becomes
            // "/com/wm/berkeley/icons/40.gear.gif", which starts with '/' and is therefore looked
            // up as an absolute classpath path; input without '!', such as "40.gear.gif", is left
            // alone and gets the icon prefix later.
            if (idx >= 0) {
                path = path.substring(idx + 1);
            }

            // The original url is used only in the second error line printed when nothing is
            // found.
            return getIcon(path, url);
        }

    }

    /**
     * Colors, strokes, paint, fonts and the drag image used when drawing on the canvas.
     */
    public static class Canvas {
        public static Color _lineColor = (Color) BerkeleyUtil.object("util.constants.lineColor");

        public static Stroke _lineStroke = new BasicStroke(1.0f);

        public static int ARROW_HEAD_WIDTH = 5;

        /**
         * Declared as Paint rather than Color, so the looked-up value may be any Paint, a gradient
         * included.
         */
        public static Paint BACKGROUND = (Paint) BerkeleyUtil.object("util.constants.backgroundPaint");

        public static ImageIcon DRAG_IMAGE;

        public static Font TITLE_FONT = (Font) BerkeleyUtil.object("util.constants.titleFont");

        public static Font DEFAULT_CONNECTION_FONT = (Font) BerkeleyUtil.object("util.constants.defaultConnectionFont");

        /**
         * Three units wide, against the 1.0 width of _lineStroke.
         */
        public static BasicStroke BOLD_STROKE = new BasicStroke(3);

        static {
            DRAG_IMAGE = getIcon("16.pointer.gif");
        }

    }

    /**
     * Turns antialiasing on and returns the previous antialiasing hint; pass that value to
     * restoreDrawingMode on the same Graphics2D after drawing, so the change does not carry over
     * to later painting with that context.
     */
    public static Object setGoodDrawing(Graphics2D g2) {
        Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return oldHint;
    }

    /**
     * Restores only the antialiasing key; any other rendering hints changed in between stay as
     * they are.
     */
    public static void restoreDrawingMode(Graphics2D g2, Object hint) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    }

    /**
     * Icons for a file chooser. Some fields name the same image file yet hold separate ImageIcon
     * objects, because every getIcon call builds a new one.
     */
    public static class FileChooser {

        public static ImageIcon NEW_FOLDER_ICON = getIcon("16.folder.new.gif");

        public static ImageIcon UP_FOLDER_ICON = getIcon("16.folder.dir.up.gif");

        public static ImageIcon HOME_FOLDER_ICON = getIcon("16.folder.home.gif");

        public static ImageIcon DETAILS_VIEW_ICON = getIcon("16.properties.gif");

        public static ImageIcon LIST_VIEW_ICON = getIcon("16.todolist.gif");

        public static ImageIcon FOLDER_ICON = getIcon("16.folder.gif");

        public static ImageIcon DIRECTORY_ICON = getIcon("16.folder.gif");

        public static ImageIcon FILE_ICON = getIcon("16.file.page.gif");

        public static ImageIcon COMPUTER_ICON = getIcon("16.system.gif");

        public static ImageIcon HARDDRIVE_ICON = getIcon("16.system.gif");

        public static ImageIcon FLOPPYDRIVE_ICON = getIcon("16.save.gif");

    }

    /**
     * Unlike the other groups, these paths start with '/', so getIcon takes them as absolute
     * classpath paths and skips the icon prefix.
     */
    public static class OptionPane {

        public static ImageIcon WARNING_ICON;

        public static ImageIcon QUESTION_ICON;

        public static ImageIcon INFORMATION_ICON;

        public static ImageIcon ERROR_ICON;

        static {
            WARNING_ICON = getIcon("/com/wm/ite/plaf/icons/Warn.gif");
            QUESTION_ICON = getIcon("/com/wm/ite/plaf/icons/Question.gif");
            INFORMATION_ICON = getIcon("/com/wm/ite/plaf/icons/Inform.gif");
            ERROR_ICON = getIcon("/com/wm/ite/plaf/icons/Error.gif");
        }
    }

    /**
     * Icons and cursors grouped under Designer; all of them are created, and all their files
     * looked up, the first time Designer is used.
     */
    public static class Designer {

        public static ImageIcon NEW_ICON = getIcon("16.new.gif");

        public static ImageIcon OPEN_ICON = getIcon("16.open.gif");

        public static ImageIcon SAVE_ICON = getIcon("16.save.gif");

        public static ImageIcon PRINT_ICON = getIcon("16.print.gif");

        public static ImageIcon UNDO_ICON = getIcon("16.undo.gif");

        public static ImageIcon REDO_ICON = getIcon("16.redo.gif");

        public static ImageIcon DELETE_ICON = getIcon("16.delete.gif");

        public static ImageIcon CUT_ICON = getIcon("16.cut.gif");

        public static ImageIcon COPY_ICON = getIcon("16.copy.gif");

        public static ImageIcon PASTE_ICON = getIcon("16.paste.gif");

        public static ImageIcon FOLDER_ICON = getIcon("16.folder.gif");

        public static ImageIcon OPEN_FOLDER_ICON = getIcon("16.folder.open.gif");

        public static ImageIcon NEW_FOLDER_ICON = getIcon("16.folder.new.gif");

        public static ImageIcon FILE_PAGE_ICON = getIcon("16.file.page.gif");

        public static ImageIcon FILE_LINED_ICON = getIcon("16.file.lined.gif");

        public static ImageIcon LEAF_ICON = getIcon("16.record.blue.gif");

        public static ImageIcon DOCUMENTS_ICON = getIcon("16.documents.stacked.2.gif");

        public static ImageIcon DOCUMENT_ICON = getIcon("16.document.gif");

        public static ImageIcon DOCUMENT_LIST_ICON = getIcon("16.field.record.list.gif");

        public static ImageIcon GENERATE_ICON = getIcon("16.generate.gif");

        public static ImageIcon UPDATE_AUDIT_ICON = getIcon("16.update.audit.gif");

        public static ImageIcon NEW_DOCUMENT_ICON = getIcon("16.document.ghost.new.gif");

        public static ImageIcon DUMMY_DOCUMENT_ICON = getIcon("16.document.ghost.faded.gif");

        public static ImageIcon IMPORT_DOCUMENT_ICON = getIcon("16.document.import.gif");

        public static ImageIcon EDIT_DOCUMENT_ICON = getIcon("16.document.edit.gif");

        public static ImageIcon EDIT_SYSTEM_ICON = getIcon("16.system.edit.gif");

        public static ImageIcon REFRESH_ICON = getIcon("16.refresh.gif");

        public static ImageIcon REFRESH_DOCUMENT_ICON = getIcon("16.document.refresh.gif");

        public static ImageIcon PUBNSUB_DOC_ICON = getIcon("16.doc.pubnsub.gif");

        public static ImageIcon PUBLICATION_DOC_ICON = getIcon("16.doc.publish.gif");

        public static ImageIcon SUBSCRIPTION_DOC_ICON = getIcon("16.doc.subscribe.gif");

        public static ImageIcon PUBLICATION_DOCS_ICON = getIcon("16.docs.publish.gif");

        public static ImageIcon SUBSCRIPTION_DOCS_ICON = getIcon("16.docs.subscribe.gif");

        public static ImageIcon FIELD_ICON = getIcon("16.field.gif");

        public static ImageIcon FIELD_BOOLEAN_ICON = getIcon("16.field.boolean.gif");

        public static ImageIcon FIELD_BYTE_ICON = getIcon("16.field.byte.gif");

        public static ImageIcon FIELD_BYTESTREAM_ICON = getIcon("16.field.bytestream.gif");

        public static ImageIcon FIELD_CHAR_ICON = getIcon("16.field.char.gif");

        public static ImageIcon FIELD_DOUBLE_ICON = getIcon("16.field.double.gif");

        public static ImageIcon FIELD_FIXEDCHAR_ICON = getIcon("16.field.fixedChar.gif");

        public static ImageIcon FIELD_FLOAT_ICON = getIcon("16.field.float.gif");

        public static ImageIcon FIELD_INT_ICON = getIcon("16.field.integer.gif");

        public static ImageIcon FIELD_LONG_ICON = getIcon("16.field.long.gif");

        public static ImageIcon FIELD_SHORT_ICON = getIcon("16.field.short.gif");

        public static ImageIcon FIELD_STRING_ICON = getIcon("16.field.string.gif");

        public static ImageIcon FIELD_UNICODE_STRING_ICON = getIcon("16.field.unicodeString.gif");

        public static ImageIcon FIELD_UNICODE_CHAR_ICON = getIcon("16.field.unicodeChar.gif");

        public static ImageIcon FIELD_SEQUENCE_ICON = getIcon("16.field.sequence.gif");

        public static ImageIcon FIELD_DEL_SEQUENCE_ICON = getIcon("16.field.deleteSequence.gif");

        public static ImageIcon FIELD_UNKNOWN_ICON = getIcon("16.field.unknown.gif");

        public static ImageIcon FIELD_DATE_ICON = getIcon("16.field.dateTime.gif");

        public static ImageIcon FIELD_OBJECT_ICON = getIcon("16.field.object.gif");

        public static ImageIcon FIELD_RECORD_ICON = getIcon("16.field.record.gif");

        public static ImageIcon FIELD_RECORD_PUBLISHABLE_ICON = getIcon("16.field.record.publishable.gif");

        public static ImageIcon FIELD_RECORDREF_ICON = getIcon("16.field.recordRef.gif");

        public static ImageIcon FIELD_BOOLEAN_LIST_ICON = getIcon("16.field.boolean.list.gif");

        public static ImageIcon FIELD_BYTE_LIST_ICON = getIcon("16.field.byte.list.gif");

        public static ImageIcon FIELD_CHAR_LIST_ICON = getIcon("16.field.char.list.gif");

        public static ImageIcon FIELD_DOUBLE_LIST_ICON = getIcon("16.field.double.list.gif");

        public static ImageIcon FIELD_FLOAT_LIST_ICON = getIcon("16.field.float.list.gif");

        public static ImageIcon FIELD_INT_LIST_ICON = getIcon("16.field.integer.list.gif");

        public static ImageIcon FIELD_LONG_LIST_ICON = getIcon("16.field.long.list.gif");

        public static ImageIcon FIELD_SHORT_LIST_ICON = getIcon("16.field.short.list.gif");

        public static ImageIcon FIELD_STRING_LIST_ICON = getIcon("16.field.string.list.gif");

        public static ImageIcon FIELD_STRING_TABLE_ICON = getIcon("16.field.string.table.gif");

        public static ImageIcon FIELD_UNKNOWN_LIST_ICON = getIcon("16.field.unknown.list.gif");

        public static ImageIcon FIELD_DATE_LIST_ICON = getIcon("16.field.dateTime.list.gif");

        public static ImageIcon FIELD_OBJECT_LIST_ICON = getIcon("16.field.object.list.gif");

        public static ImageIcon FIELD_RECORDLIST_ICON = getIcon("16.field.record.list.gif");

        public static ImageIcon FIELD_RECORDLIST_REF_ICON = getIcon("16.field.recordRef.list.gif");

        public static ImageIcon ZOOMIN_ICON = getIcon("16.zoomin.gif");

        public static ImageIcon ZOOMOUT_ICON = getIcon("16.zoomout.gif");

        public static ImageIcon PROPERTIES_ICON = getIcon("16.properties.gif");

        public static ImageIcon TO_DO_LIST_ICON = getIcon("16.todolist.gif");

        public static ImageIcon BUSINESS_PROCESS_ICON = getIcon("16.businessprocess.gif");

        /**
         * Same file as BUSINESS_PROCESS_ICON but a different ImageIcon object, so the two are not
         * equal by identity.
         */
        public static ImageIcon BP_FRAME_ICON = getIcon("16.businessprocess.gif");

        public static ImageIcon BOB_ICON = getIcon("16.resources.gif");

        public static ImageIcon BOB_FRAME_ICON = getIcon("16.resources.gif");

        public static ImageIcon SERVICE_ICON = getIcon("16.document.gif");

        public static ImageIcon POINTER_ICON = getIcon("16.pointer.gif");

        public static ImageIcon CURVEDLINE_ICON = getIcon("16.line.curved.gif");

        public static ImageIcon STRAIGHTLINE_ICON = getIcon("16.line.square.gif");

        public static ImageIcon NEWTASK_ICON = getIcon("16.newtask.mgl.gif");

        public static ImageIcon NEWWFTASK_ICON = getIcon("16.workflow.step.gif");

        public static ImageIcon BROWSE_ICON = getIcon("16.insert.talos.gif");

        public static ImageIcon DEFAULTPLATFORM_ICON = getIcon("40x28.platform.gif");

        /**
         * Each cursor is built by getCursor from the image, with its hot spot at the image's
         * top-left corner.
         */
        public static Cursor NEWTASKPOINTER_CURSOR = getCursor("32.addtaskcursor.gif");

        public static Cursor TEXT_CURSOR = getCursor("32.addtextcursor.gif");

        public static Cursor NOTE_BOX_CURSOR = getCursor("32.addnotecursor.gif");

        public static Cursor PROCESS_CURSOR = getCursor("32.addprocesscursor.gif");

        public static Cursor WORKFLOW_CURSOR = getCursor("32.addworkflowcursor.gif");

        public static ImageIcon BACK_ICON = getIcon("16.arrow.up.gif");

        public static ImageIcon FORWARD_ICON = getIcon("16.arrow.down.gif");

        public static ImageIcon GROUP_ICON = getIcon("16.group.squares.gif");

        public static ImageIcon NOTE_ICON = getIcon("16.text.mgl.gif");

        public static ImageIcon NOTE_BOX_ICON = getIcon("16.text.i-bar.note.gif");

        public static ImageIcon SYSTEMS_ICON = getIcon("16.system.gif");

        public static ImageIcon CONNECTIONMANAGER_ICON = getIcon("16.connection.manager.gif");

        public static ImageIcon NEW_SYSTEM_ICON = getIcon("16.system.add.gif");

        public static ImageIcon NEW_OBJECT_ICON = getIcon("16.document.ghost.new.gif");

        /**
         * Prefixes such as "12x16." or "40x28." are just part of the file name; getIcon does not
         * interpret them.
         */
        public static ImageIcon CHECKBOX_ICON = getIcon("12x16.checkbox.gif");

        public static ImageIcon CHECKBOX_CHECKED_ICON = getIcon("12x16.checkbox.checked.gif");

        public static ImageIcon CHECKBOX_REQUIRED_ICON = getIcon("12x16.checkbox.diamond.red.small.gif");

        public static ImageIcon CHECKMARK_ICON = getIcon("16.status.check.orange.gif");

        public static ImageIcon ERRORMARK_ICON = getIcon("16.status.error.gif");

        public static ImageIcon COMPILE_ERROR_ICON = getIcon("16.error.gif");

        public static ImageIcon COMPILE_WARNING_ICON = getIcon("16.caution.gif");

        public static ImageIcon COMPILE_OKAY_ICON = getIcon("16.bullet.green.gif");

        public static ImageIcon PANEL_EXPAND_ICON = getIcon("24x16.panel.expand.gif");

        public static ImageIcon PANEL_COLLAPSE_ICON = getIcon("24x16.panel.collapse.gif");

        public static ImageIcon PANEL_ICON = getIcon("16.panel.gif");

        public static ImageIcon STATUS_START_ICON = getIcon("16.status.start.gif");

        public static ImageIcon STATUS_HOURGLASS_ICON = getIcon("16.status.hourglass.gif");

        public static ImageIcon STATUS_EMPTY_ICON = getIcon("16.status.empty.gif");

        public static ImageIcon STATUS_ELLIPSIS_ICON = getIcon("16.status.ellipsis.gif");

        public static ImageIcon STATUS_DASH_ICON = getIcon("16.status.dash.grey.gif");

        public static ImageIcon STATUS_ASTERISK_ICON = getIcon("16.status.asterisk.gif");

        public static ImageIcon STATUS_ERROR_ICON = getIcon("16.status.error.gif");

        public static ImageIcon STATUS_CHECK_ICON = getIcon("16.status.check.orange.gif");

        public static ImageIcon WEBM_FRAME_ICON = getIcon("16.logo.modeler.gif");

        public static ImageIcon WEBM_FRAME32_ICON = getIcon("32.logo.modeler.gif");

        public static ImageIcon WEBM_SCREEN_ICON = getIcon("155x296.webM_install2.jpg");

        public static ImageIcon WEBM_INTERFACE_CLOSED_ICON = getIcon("26x16.ns_interface.gif");

        public static ImageIcon WEBM_INTERFACE_OPEN_ICON = getIcon("26x16.ns_interface.gif");

        public static ImageIcon WEBM_FLOW_SERVICE_ICON = getIcon("26x16.ns_flow.gif");

        public static ImageIcon WEBM_PACKAGE_ICON = getIcon("26x16.ns_package_wizard.gif");

        public static ImageIcon WEBM_SERVER_ICON = getIcon("16.system.gif");

        public static ImageIcon SPLASH_SCREEN = getIcon("Modeler-splash.jpg");

        /**
         * Reuses the CHECKMARK_ICON object instead of loading the file again; it must stay
         * declared after CHECKMARK_ICON, because a static field read before its own initializer
         * has run is still null.
         */
        public static ImageIcon CHECK_ICON = Designer.CHECKMARK_ICON;

    }

    /**
     * Helpers that set or clear the folder and leaf icons of a JTree's renderer.
     */
    public static class Util {
        /**
         * Does nothing when the tree uses a renderer of another type. The renderer is changed in
         * place, so every tree sharing that renderer instance gets the Designer folder icons for
         * closed and open nodes and the page icon for leaves.
         */
        public static void setupDefaultTree(JTree tree) {
            if (tree.getCellRenderer() instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();

                renderer.setClosedIcon(Designer.FOLDER_ICON);
                renderer.setOpenIcon(Designer.OPEN_FOLDER_ICON);
                renderer.setLeafIcon(Designer.FILE_PAGE_ICON);
            }
        }

        public static void setupTreeWithNoIcons(JTree tree) {
            if (tree.getCellRenderer() instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();

                // With null icons, DefaultTreeCellRenderer draws the node text without an image.
                renderer.setClosedIcon(null);
                renderer.setOpenIcon(null);
                renderer.setLeafIcon(null);
            }
        }

    }

    public static class WidgetShape {

        /**
         * A relative path with a subfolder: "16x16/branchGlyph.gif" is placed under the icon
         * prefix like any other relative name.
         */
        public static ImageIcon BRANCH_GLYPH = getIcon("16x16/branchGlyph.gif");

        public static ImageIcon JOIN_GLYPH = getIcon("16x16/joinGlyph.gif");

    }

    public static class Graph {

        public static ImageIcon SUCCEEDED_ICON = getIcon("20.checkmark.gif");

        public static ImageIcon FAILED_ICON = getIcon("20.exclamation.gif");

    }

    /**
     * Hot spot for custom cursors: the image's top-left pixel.
     */
    private static Point _hotPoint = new Point(0, 0);

    /**
     * Initialized after many getIcon calls above it in textual order; within this class only
     * getCursor reads it, and getCursor is called from Designer's field initializers.
     */
    private static Toolkit _toolKit = Toolkit.getDefaultToolkit();

    /**
     * For best results, set all Icon Directories to be used BEFORE using this
     * method
     */
    public static void setIconLibDirectory(String dir) {
        // Only stores the value. An ICON_PAGES array or _extensionIconDir that already exists is
        // not rebuilt, so after that a new call does not change where extension icons are found.
        _iconLibDir = dir;
    }

    /**
     * Builds the list of icon pages. Page 0 is the built-in system page holding Widget.ICONS, and
     * the pages found in the extension directory follow it.
     */
    public static IconPage[] getIconPages() {
        if (ICON_PAGES == null) {
            String path = null;
            // Example: with _iconLibDir set to "res", path becomes "res/iconlib" on a system whose
            // separator is '/'; while it is unset, the path is simply the relative "iconlib".
            if (_iconLibDir != null) {
                path = _iconLibDir + File.separator + "iconlib";
            } else {
                path = "iconlib";
            }

            // new File(path).getPath() returns the path in File's normalized form, which for
            // example collapses duplicate separators.
            String iconDir = new File(path).getPath();
            // Each call that gets here while ICON_PAGES is still null creates a new JarDirectory
            // and scans again, replacing the one getIcon searches.
            _extensionIconDir = new JarDirectory(iconDir);
            IconPage[] addonPages = _extensionIconDir.getIcons();

            // One extra slot holds the system page; with three addon pages the result has four
            // entries, the addon pages sitting at indexes 1 to 3.
            IconPage[] pages = new IconPage[addonPages.length + 1];
            // Touching Widget here triggers its static initializer if it has not run yet. That
            // initializer itself calls getIcon, which can come back into this method while
            // Widget.ICONS is still null, so the pages are only cached once it is set.
            pages[0] = new IconPage(BerkeleyUtil.msg("util.constants.system"), Widget.ICONS);
            System.arraycopy(addonPages, 0, pages, 1, addonPages.length);
            if (Widget.ICONS == null) {
                return pages;
            }
            ICON_PAGES = pages;
        }
        return ICON_PAGES;
    }

    /**
     * The image handed out in place of any icon that cannot be found.
     */
    public static ImageIcon getBrokenImage() {
        return broken_image;
    }

    /**
     * Passes null as the original URL, so only lookupIcon supplies a real value for the second
     * not-found message.
     */
    public static ImageIcon getIcon(String path) {
        return getIcon(path, null);
    }

    /**
     * Search order is the classpath first, then the extension directory, then the broken image;
     * two messages go to standard error before the fallback is returned.
     */
    private static ImageIcon getIcon(String path, String originalURL) {
        // A leading '/' marks an absolute resource path that is used as is; any other name, such
        // as "16.save.gif", is passed through constructIconPath.
        if (!path.startsWith("/")) {
            path = constructIconPath(path);
        }
        // Class.getResource with a leading '/' searches from the classpath root rather than from
        // this class's package.
        URL url = Constants.class.getResource(path);

        if (url == null) {
            // The icon directory is only scanned on first use of getIconPages(). Calling it here,
            // even from class initialization, makes sure _extensionIconDir is set before
            // findIconResource is called on it. As a side effect, ICON_PAGES may be fixed with
            // whatever _iconLibDir was set at that moment.
            if (_extensionIconDir == null) {
                getIconPages(); // force parsing of addon directories
            }
            // The extension directory is given the same prefixed path, not the bare file name.
            url = _extensionIconDir.findIconResource(path);
        }

        if (url == null) {
            System.err.println(BerkeleyUtil.msg("util.constants.couldntFindImageAtPath",  path));
            System.err.println(BerkeleyUtil.msg("util.constants.origPathWas", originalURL));
            return broken_image;
        }

        // The URL's external form becomes the ImageIcon's description.
        String extForm = url.toExternalForm();

        // A new ImageIcon is built on every call, even for a path loaded before; nothing is
        // cached.
        return new ImageIcon(url, extForm);
    }

    /**
     * Prepends the built-in icon folder without checking for a leading '/' or doubled separators,
     * so "40.gear.gif" becomes "/com/wm/berkeley/icons/40.gear.gif".
     */
    public static String constructIconPath(String relativePath) {
        return "/com/wm/berkeley/icons/" + relativePath;
    }

    /**
     * A missing image still yields a cursor, because getIcon returns the broken image instead of
     * null.
     */
    protected static Cursor getCursor(String imagePath) {
        Image cursorImage = getIcon(imagePath).getImage();
        // The cursor's name is a message built from the image path.
        return _toolKit.createCustomCursor(cursorImage, _hotPoint, BerkeleyUtil.msg("util.constants.add",  imagePath));
    }

}
