/*
 * Represents a named category row among property entries. It reuses PropertyEntry with no property
 * of its own and reports the category name as its name, display name, description, tooltip and
 * string form. Equality and hashing go only by that display name, and a category is never
 * read-only.
 */
package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.ErrorReporter;
import com.talrero.caffeine.i18n.CaffeineStrings;

public class CategoryEntry extends PropertyEntry {
    
    private String categoryName;

    public CategoryEntry(String aCategoryName, Object aBean, Object parent, 
                         PropertiesPanel.ClientCallback clientHandler, ErrorReporter errorReporter) {
        // The first super argument is null, so the category name passed here is the only thing
        // that identifies this entry.
        super(null, aBean, parent, clientHandler, errorReporter); 
        categoryName = aCategoryName;
    }

    @Override
	public String getDescription()
        { return categoryName; }

    @Override
	public String getDisplayName() 
        { return categoryName; }

    @Override
	public String getName()
        { return categoryName; }

    @Override
	public String toString()
        { return categoryName; }

    /**
     * {@inheritDoc}
     */
    @Override
	public String getTooltipText() {
        return categoryName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean equals(Object obj) {
        if (!(obj instanceof CategoryEntry)) {
            return false;
        }

        CategoryEntry otherCategoryEntry = (CategoryEntry) obj;
        // Two categories with the same name are equal even when their beans or parents differ.
        return CaffeineStrings.equals(getDisplayName(), otherCategoryEntry.getDisplayName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public int hashCode() {
        return getDisplayName().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean isReadOnly() {
        return false;
    }
}
