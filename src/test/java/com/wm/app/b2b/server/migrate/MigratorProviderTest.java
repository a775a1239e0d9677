/*
 * Reads the migrator lists that MigratorProvider returns for pairs of versions and checks their
 * order, their contents and the error for a pair with no list. A last test checks how
 * MigratorContainer treats a migrator class that does not load, depending on whether the bean
 * marks it optional.
 */
package com.wm.app.b2b.server.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * migrators.cnf picks the migrators by source version, destination version and install type.
 */
public class MigratorProviderTest
{
    /**
     * Keeps the order of the bean's migrators, which the first-and-last checks depend on.
     */
    private static List<String> names(MigratorMappingBean bean)
    {
        List<String> names = new ArrayList<String>();
        for (MigratorBean b : bean.getMigratorBeans()) {
            names.add(b.getName());
        }
        return names;
    }

    @Test
    public void selectsTheMigratorsOfTheVersionPair() throws Exception
    {
        MigratorProvider provider = MigratorProvider.instance();
        List<String> from65 = names(provider.getMigratorMappingBean("6.5", "8.2.0", false));
        List<String> from71 = names(provider.getMigratorMappingBean("7.1", "8.2.0", false));
        // Passing true asks for the over-install list. Only 8.0 has one here, and 6.5 with true
        // fails in the next test.
        List<String> over80 = names(provider.getMigratorMappingBean("8.0", "8.2.0", true));

        assertEquals("PackageMigrator", from65.get(0));
        assertEquals("CleanupDataMigrator", from65.get(from65.size() - 1));
        assertFalse(from65.contains("WSEndpointAliasesMigrator"));
        assertTrue(from71.contains("WSEndpointAliasesMigrator"));
        // an over-install keeps its packages in place
        assertFalse(over80.contains("PackageMigrator"));
        assertTrue(over80.contains("ConfigMigrator"));

        assertTrue(provider.isValidSrcVersion("7.1"));
        assertFalse(provider.isValidSrcVersion("9.9"));
        // The known source versions must come back in this order.
        assertEquals("[6.5, 7.1, 8.0]", provider.getSrcVersions().toString());
    }

    @Test
    public void anUnknownPairIsAnError() throws Exception
    {
        try {
            // 6.5 has no over-install list, so the call throws a MigrationException whose message
            // names the version.
            MigratorProvider.instance().getMigratorMappingBean("6.5", "8.2.0", true);
            fail("no migrators for an over-install of 6.5");
        } catch (MigrationException expected) {
            assertTrue(expected.getMessage().contains("6.5"));
        }
    }

    @Test
    public void anOptionalMigratorMissingFromTheBuildIsSkippedAndARequiredOneIsAnError() throws Exception
    {
        // The class does not load. With the last argument true, the container is still built but
        // reports itself not initialized, where false makes the constructor throw.
        MigratorBean optional = new MigratorBean("X", "no.such.Migrator", null, null, true);
        assertFalse(new MigratorContainer(optional).isInitialized());
        try {
            new MigratorContainer(new MigratorBean("Y", "no.such.Migrator", null, null, false));
            fail("a required migrator must load");
        } catch (MigrationException expected) {
        }
    }
}
