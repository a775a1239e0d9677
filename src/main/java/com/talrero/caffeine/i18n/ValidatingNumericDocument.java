package com.talrero.caffeine.i18n;

/**
 * <p>This document is used to validate that input only contains numeric and
 * mathematical Unicode characters.</p>
 * @see ValidatingDocument
 */
public class ValidatingNumericDocument extends ValidatingDocument {

    /**
     * Constructor
     */
    public ValidatingNumericDocument() {
        this(255); 
    }
    
    /**
     * Constructor
     * @param limit the desired maximum length of the document.
     */
    public ValidatingNumericDocument(final int limit){
       
        
        super(limit); // assign proper validation ranges
        this.initializeValidationSets();
       
    }
    /**
     * Sets the range of characters that are valid for input and which ones
     * will be rejected outright or should be converted to the correct
     * Unicode characters.
     */
    private void initializeValidationSets()
    {
        
        //ideographic comma and full stop:
        this.addChar('\u3001', ValidatingDocument.NORMALIZE_CHAR);
        this.addChar('\u3002', ValidatingDocument.NORMALIZE_CHAR);
        
        //NORMALIZE SPECIFIC CHARS IN RANGE:
        this.addRange('\u0000', '\u06ff', ValidatingDocument.NORMALIZE_CHAR);
        this.addRange('\ufe20', '\uffef', ValidatingDocument.NORMALIZE_CHAR);
        
       
        //NORMALIZE BASED ON CHARACTER TYPE (Unicode general category values):
        this.addCharacterCategory(25, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(9, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(8, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(22, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(19, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(7, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(21, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(28, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(20, ValidatingDocument.NORMALIZE_CHAR);
        this.addCharacterCategory(23, ValidatingDocument.NORMALIZE_CHAR);
       
        //exclude superscript and subscript characters:
        this.removeRange('\u2070', '\u209f', ValidatingDocument.NORMALIZE_CHAR);
        this.removeChar('\u00b2', ValidatingDocument.NORMALIZE_CHAR);
        this.removeChar('\u00b3', ValidatingDocument.NORMALIZE_CHAR);
        this.removeChar('\u00b9', ValidatingDocument.NORMALIZE_CHAR);
 
    }
}
