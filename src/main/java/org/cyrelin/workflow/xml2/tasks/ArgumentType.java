package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.ArrayConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.lang3.StringUtils;

/**
 * Defines the datatypes available to tool arguments.
 * <p>
 * "integer" is a 64-bit integer and "float" a double.
 */
@XmlEnum
public enum ArgumentType
{
    @XmlEnumValue("integer")
    INTEGER("integer", new LongConverter(), Long.class),
    
    /**
     * List types leave converter null; each element goes through the element converter into the
     * primitive array class.
     */
    @XmlEnumValue("integerList")
    INTEGER_LIST("integerList", long[].class, new LongConverter()),

    @XmlEnumValue("float")
    FLOAT("float", new DoubleConverter(), Double.class),
    
    @XmlEnumValue("floatList")
    FLOAT_LIST("floatList", double[].class, new DoubleConverter()),

    @XmlEnumValue("boolean")
    BOOLEAN("boolean", new BooleanConverter(), Boolean.class),
    
    @XmlEnumValue("booleanList")
    BOOLEAN_LIST("booleanList", boolean[].class, new BooleanConverter()),
    
    @XmlEnumValue("string")  // unlike all the others, this does not actually do any conversion.
    STRING("string"),
    
    @XmlEnumValue("stringList")
    STRING_LIST("stringList");
    
    
    /**
     * Human-readable form of the enum as used in the XML.
     */
    private final String value;
    /**
     * Null for the list and string types.
     */
    private final Converter converter;
    private final Class<?> targetClass;
    private final Converter elementConverter;

    
    private ArgumentType(String v)
    {
        this(v, null, null, null);
    }
    
    private ArgumentType(String v, Converter c, Class<?> clazz)
    {
        this(v, c, clazz, null);
    }
    
    /**
     * Main constructor.
     * @param v         the value as it appears in the XML
     * @param c         if not null, a Converter to take some input object and return the base Object value
     * @param clazz     the target type for conversions
     * @param ec        for list types, the Converter used to convert each element being put into the array
     */
    private ArgumentType(String v, Converter c, Class<?> clazz, Converter ec)
    {
        value = v;
        converter = c;
        targetClass = clazz;
        elementConverter = ec;
    }

    private ArgumentType(String v, Class<?> clazz, Converter ec)
    {
        this(v, null, clazz, ec);
    }


    /**
     * The four list types split text by a separator in convert(String, String).
     */
    public boolean isList()
    {
        switch (this) {
        case INTEGER_LIST:
        case FLOAT_LIST:
        case BOOLEAN_LIST:
        case STRING_LIST:
            return true;
        default:
            return false;
        }
    }


    public String value()
    {
        return this.value;
    }
    
    /**
     * Convert the given object to the represented type.
     * @param thing  the object to convert
     * @return       the converted value
     * @throws ConversionException
     */
    public Object convert(Object thing) throws ConversionException
    {
        // Only INTEGER, FLOAT and BOOLEAN carry a converter, so this is meant for those types.
        return converter.convert(targetClass, thing);
    }
    
    public Object convert(String text, String separator) throws ConversionException
    {
        // A null or empty separator falls back to a comma.
        String sep = StringUtils.isEmpty(separator) ? ArgumentDescriptor.DEFAULT_DELIMITER : separator;
        
        switch (this) {
        case INTEGER:
        case FLOAT:
        case BOOLEAN:
            // Checked only when assertions are enabled with -ea.
            assert converter != null : "No converter set on ArgumentType " + this;
            return converter.convert(targetClass, text);
            
        case INTEGER_LIST:
        case FLOAT_LIST:
        case BOOLEAN_LIST:
            // Null text gives null rather than an empty array.
            if (text == null)
                return null;
            else {
                ArrayConverter conv = new ArrayConverter(targetClass, elementConverter);
                // Empty tokens are kept and the separator matches as a whole string: "1,,3" gives
                // three elements, the middle one "". An empty text gives no elements.
                return conv.convert(targetClass, StringUtils.splitByWholeSeparatorPreserveAllTokens(text, sep));
            }
            
        case STRING_LIST:
            return text == null ? null
                                : StringUtils.splitByWholeSeparatorPreserveAllTokens(text, sep);

        case STRING:
            // Returned unchanged, null included.
            return text;
            
        default:
            // Every constant has a case above, so this is reached only if a constant is added
            // without one.
            throw new IllegalArgumentException("ArgumentType " + this + " is not set up to do conversion yet.");
        }
    }

    public static ArgumentType fromValue(String v)
    {
        for (ArgumentType c: ArgumentType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Matches the XML name exactly and case-sensitively, e.g. "integerList", not
        // "INTEGER_LIST". No match throws; a null v reaches v.toString() and throws
        // NullPointerException.
        throw new IllegalArgumentException(v.toString());
    }
}
