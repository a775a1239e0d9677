/*
 * Keeps a JLabel from rendering its text as HTML: text that opens with an html tag, allowing
 * whitespace inside the brackets and any letter case, gets a leading space, since Swing treats
 * label text as HTML only when it begins with that tag. isHTML and trim do the detection,
 * processString records the text and sets it again with the space, and getText returns the
 * recorded string.
 */
package com.talrero.caffeine;

import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;

import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * If a string starts with an HTML tag, change it slightly
 * so that it won't be interpreted as HTML. This fixes a problem with JLabels
 * showing an IS variable which has a format something like:
 * &lt;abc&gt; ... &lt;/abc&gt; which are treated as HTML if the
 * string starts with &lt;abc&gt; immediately
 *
 */
public class NoHTMLLabel extends JLabel {
	private static final String HTML = CaffeineStrings.HTML_TAG;
	private static final int HTML_LENGTH = CaffeineStrings.HTML_TAG.length();
	private String gOriginalString;

	/**
	 * Private, so labels are created only within this class, as main does.
	 */
	private NoHTMLLabel( String string ) {
		super( string );
		processString( string );
	}
	public String getText() {
		return gOriginalString;
	}
	/**
	 * Only the displayed copy gets the space; null and non-HTML strings come back unchanged.
	 */
	public static String getAlteredText( String string ) {
		if( isHTML( string ) )
			return " " + string;
		else
			return string;
	}
	public void setText( String string ) {
		processString( string );
		super.setText( getAlteredText( string ) );
	}

	/**
	 * Example: "< \t Html >" passes, because index 1 skips to 'H', the tag name matches ignoring
	 * case, then the blanks after it are skipped to '>'; " <html>" fails at once because its first
	 * character is a space.
	 */
	private static boolean isHTML( String string ) {
		if( string == null ) return false;
		int index = 1;
		if( string.length() == 0 || string.charAt( 0 ) != '<' ) return false;

		index = trim( string, index );
		if( index == -1 ) return false;

		if( string.toUpperCase().startsWith( HTML.toUpperCase(), index ) ) // i.e. starts with <html
		{
			index += HTML_LENGTH;

			index = trim( string, index );
			if( index == -1 ) return false;
			if( string.charAt( index ) == '>' ) return true;
		}

		return false;
	}
	/**
	 * Returns the index of the first character at or after index that is not a space, tab,
	 * newline, carriage return or form feed, or -1 if only such characters remain; for example "<
	 * " from 1 gives -1.
	 */
	private static int trim( String string, int index ) {
		if( string == null ) return -1;
		int length = string.length();

		for( ; index < string.length(); index++ ) {
			char indexChar = string.charAt( index );
			if( indexChar == ' ' || indexChar == '\t' || indexChar == '\n' || indexChar == '\r' || indexChar == '\f' ) {
				continue;
			}
			else break;
		}

		if( index < string.length() ) return index;
		else return -1;
	}
	/**
	 * For HTML text the nested setText runs processString again on the spaced string, which no
	 * longer counts as HTML, so the recursion stops after one level.
	 */
	private void processString( String string ) {
		gOriginalString = string;
		if( isHTML( string ) )
			setText( " " + string );
	}
	/**
	 * Demo frame with labels covering leading spaces, tab-separated and mixed-case tags, and empty
	 * and blank strings.
	 */
	public static void main( String [] arg ) {
		ApplicationMediator.create();
		Icons.create();
		
		JFrame frame = new JFrame();
		Container pane = frame.getContentPane();
		pane.setLayout( new FlowLayout() );

		pane.add( new NoHTMLLabel( "have a nice day" ) );
		pane.add( new NoHTMLLabel( " <html> <body> <font color=red>hello</font> </body>  </html>" ) );
		pane.add( new NoHTMLLabel( "<html> <body> <font color=red>hello</font> </body>  </html>" ) );
		pane.add( new NoHTMLLabel( "< \t html > <body> <font color=red>hello</font> </body>  </html>" ) );
		pane.add( new NoHTMLLabel( "< \thtml\t  > <body> <font color=red>hello</font> </body>  </html>" ) );
		pane.add( new NoHTMLLabel( "<Html> <body> <font color=red>hello</font> </body>  </Html>" ) );

		pane.add( new NoHTMLLabel( "" ) );
		pane.add( new NoHTMLLabel( "     " ) );

		frame.setSize( 400, 400 );
		frame.setVisible( true );
	}
}
