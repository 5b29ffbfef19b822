package beldetia.marvin.view.swing;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A specialized text component for entering a whole number (zero or positive).
 */
public class WholeNumberField
 extends JTextField
{
	/** Flag value for positive numbers. */
	public static final int POSITIVE = 1;
	/** Flag value allowing zero as the first digit. */
	public static final int ZERO = 2;

	private int flags;
	private Toolkit toolkit = Toolkit.getDefaultToolkit();
	/**
	 * A fixed US locale keeps format and parse independent of the default locale. Grouping commas
	 * produced by format, e.g. 1234 as "1,234", are stripped by WholeNumberDocument, so the field
	 * shows 1234.
	 */
	private NumberFormat numberFormat = 
			NumberFormat.getNumberInstance(Locale.US);

	/**
	 * Creates whole number field.
	 * @param value number which is in the field
	 * @param columns capacity of the field
	 * @param flags combination of POSITIVE and ZERO; ZERO allows a leading zero digit
	 * @see WholeNumberField#POSITIVE
	 * @see WholeNumberField#ZERO
	 */
	public WholeNumberField(int value,int columns,int flags)
	{
		super(columns);
		// Parsing stops at a decimal point, so "12.5" gives 12.
		numberFormat.setParseIntegerOnly(true);
		this.flags = flags;
		setValue(value);
	}



	/**
	 * Gives number which is in the field.
	 * @return given number
	 * @see WholeNumberField#setValue(int)
	 */
	public int getValue()
	{
		int retval = 0;
		try
		{
			// intValue() narrows parsed values that lie outside the int range.
			retval = (numberFormat.parse(getText())).intValue();
		}
		catch(ParseException pe)
		{
			// Unparsable (e.g. empty) text gives 0.
			toolkit.beep();
		}
		return retval;
	}



	/**
	 * Setups value for the field.
	 * @param value number which comes in the field
	 * @see WholeNumberField#getValue()
	 */
	public void setValue(int value)
	{
		setText(numberFormat.format(value));
	}



	/**
	 * Creates whole number text document
	 * @return Document for Whole number accepts
	 */
	protected Document createDefaultModel()
	{
		return new WholeNumberDocument();
	}



	/**
	 * A Document for collecting whole numbers.
	 */
	protected class WholeNumberDocument
	 extends PlainDocument
	{
		public void insertString(int offset, String s, AttributeSet a) throws BadLocationException
		{
			char[] source = s.toCharArray();
			char[] result = new char[source.length];
			int j = 0;
			for(int i = 0; i < result.length; i++)
			{
				if(Character.isDigit(source[i]))
				{
					// offset + j counts the digits already kept at the start of the text. Without
					// ZERO, inserting "007" at offset 0 gives "7", and setValue(0) leaves the
					// field empty.
					if(source[i] == '0' && offset + j == 0 &&
						(flags & ZERO) == 0)
						toolkit.beep();
					else
						result[j++] = source[i];
				}
				else
					toolkit.beep();
			}
			super.insertString(offset,new String(result,0,j),a);
		}
	}
}
