/*
 * Configures a ValidatingDocument with a length limit, 255 by default, and a fixed table of
 * character categories and Unicode ranges. Each category or range is paired with a flag value, and
 * all of them are registered once, at construction.
 */
package com.talrero.caffeine.i18n;

/**
 * A ValidatingDocument that registers a fixed set of character categories
 * and Unicode ranges for validation.
 */


public class ValidatingAsciiDocument extends ValidatingDocument {

    public ValidatingAsciiDocument() {
	this(255);
    }

    public ValidatingAsciiDocument(int limitLength) {
	super(limitLength);
	// Runs after the superclass constructor, so the registrations go into a ValidatingDocument
	// that is already built.
	initializeValidationSets(); 	
    }

    
    /**
     * Registers the character categories and ranges together with their validation flags.
     */
    private void initializeValidationSets() {

	addCharacterCategory( 9,  1 );
	addCharacterCategory( 25, 1 );
	addCharacterCategory( 8,  1 );
	addCharacterCategory( 7,  1 );
	addCharacterCategory( 22, 1 );
	addCharacterCategory( 19, 1 );
	addCharacterCategory( 21, 1 );
	addCharacterCategory( 28, 1 );
	addCharacterCategory( 23, 1 );	
	addCharacterCategory( 20, 1 );	
	addCharacterCategory( 12, 1 );
	addCharacterCategory( 2,  1 );
	addCharacterCategory( 4,  1 );
	addCharacterCategory( 6,  1 );
	addCharacterCategory( 3,  1 );
	addCharacterCategory( 1,  1 );
	addCharacterCategory( 12, 1 );

	addCharacterCategory( 15, 2 );

	addCharacterCategory( 0,  2 );

	// All the Unicode ranges carry flag 2, the same flag as the categories registered just before
	// and after them.
	addRange( '\u2100', '\u214F', 2 );
	addRange( '\u2150', '\u218F', 2 );
	addRange( '\u2200', '\u22FF', 2 );
	addRange( '\u2300', '\u23FF', 2 );
	addRange( '\u2E80', '\u2EFF', 2 );
	addRange( '\u3040', '\u309F', 2 );
	addRange( '\u30A0', '\u30FF', 2 );
	addRange( '\u3200', '\u32FF', 2 );
	addRange( '\u3300', '\u33FF', 2 );
	addRange( '\u3400', '\u4DB5', 2 );
	addRange( '\u4E00', '\u9FFF', 2 );
	
	addCharacterCategory( 5, 2 );

	addCharacterCategory( 14, 4 );
	addCharacterCategory( 18, 4 );

    }


    
}
