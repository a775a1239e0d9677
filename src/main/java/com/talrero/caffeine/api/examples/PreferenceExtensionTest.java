/*
 * Adds a "Plug-in Test" preference extension that keeps four text fields in step with four keys of
 * the shared preference model. The fields are static, so every instance shares them. They are
 * filled once when the class loads, and the save action copies their text back to the model. Its
 * view is a panel whose methods do nothing and whose component is null. It asks for the preference
 * editor's navigation node context instead of the default editor context.
 */
package com.talrero.caffeine.api.examples;

import com.talrero.caffeine.api.extension.AbstractPreferenceExtension;
import com.talrero.caffeine.api.extension.ContextRegistrar;
import com.talrero.caffeine.api.extension.ExtensionContext;
import com.talrero.caffeine.api.extension.PreferenceExtension;
import com.talrero.caffeine.panel.PreferencePanel;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.pref.PreferenceModel;
import com.talrero.caffeine.pref.PreferenceTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class PreferenceExtensionTest extends AbstractPreferenceExtension implements PreferenceExtension {

    /**
     * Shown in a field whose key has no stored value, so saving without editing stores this text
     * under that key.
     */
    private static final String DEFAULT = "[default]";

    private static final JTextField FIELD_A = new JTextField();
    private static final JTextField FIELD_B = new JTextField();
    private static final JTextField FIELD_C = new JTextField();
    private static final JTextField FIELD_D = new JTextField();

    private static final String KEY_A = "PREFERENCE_PLUGIN_TEST_A";
    private static final String KEY_B = "PREFERENCE_PLUGIN_TEST_B";
    private static final String KEY_C = "PREFERENCE_PLUGIN_TEST_C";
    private static final String KEY_D = "PREFERENCE_PLUGIN_TEST_D";

    static {
        loadProperties();
    }

    public PreferencePanel getView() {
        return new MockPreferencePanel();
    }

    public String getDisplayName() {
        return "Plug-in Test";
    }

    public ExtensionContext getRequiredContext() {
        return ContextRegistrar.PREF_EDITOR_NAVIGATION_NODE_CONTEXT;
    }

    /**
     * Each call returns a new listener; when fired it looks up the model and writes the four
     * fields' text to their keys in order A to D.
     */
    public ActionListener getSaveAction() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                PreferenceModel model = CaffeinePreferences.getInstance();
                String value = null;

                value = FIELD_A.getText();
                model.setProperty(KEY_A, value);

                value = FIELD_B.getText();
                model.setProperty(KEY_B, value);

                value = FIELD_C.getText();
                model.setProperty(KEY_C, value);

                value = FIELD_D.getText();
                model.setProperty(KEY_D, value);

            }
        };
    }

    /**
     * Called only from the static initializer, so each field shows the model value as it stood
     * when the class was loaded.
     */
    private static void loadProperties() {
        PreferenceModel model = CaffeinePreferences.getInstance();
        String value = null;

        value = model.getProperty(KEY_A);
        FIELD_A.setText(value == null ? DEFAULT : value);

        value = model.getProperty(KEY_B);
        FIELD_B.setText(value == null ? DEFAULT : value);

        value = model.getProperty(KEY_C);
        FIELD_C.setText(value == null ? DEFAULT : value);

        value = model.getProperty(KEY_D);
        FIELD_D.setText(value == null ? DEFAULT : value);
    }

    private static class MockPreferencePanel implements PreferencePanel {

        public boolean canView(PreferenceTreeNode node) {
            return false;
        }

        public void cleanup() {
        }

        public void createView() {
        }

        public JComponent getComponentForLayout() {
            return null;
        }

        public String getHelpFile() {
            return null;
        }

        public String getTitle() {
            return null;
        }

        public void registerComponentsWithListener(ActionListener actionListener) {
        }

        public void saveData() {
        }

        public void setData(PreferenceModel data) {
        }

    }
}
