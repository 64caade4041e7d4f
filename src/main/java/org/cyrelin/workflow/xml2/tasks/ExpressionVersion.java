package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A version given by an expression, such as <code>@{java.version}</code>, which is expanded with
 * the task's pipeline variables, system properties and environment rather than by running a
 * program. In XML the expression is the element text:
 * <code>&lt;expression name="java"&gt;@{java.version}&lt;/expression&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "expressionVersion")
public class ExpressionVersion extends ProgramVersion
{
    /**
     * The expression whose expansion is the version.
     */
    @XmlValue
    protected String expression;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public ExpressionVersion()
    {
        // Leaves the name and expression null until JAXB fills them from the name attribute and
        // the element text.
        super();
    }

    /**
     * @param name The name of the program or product.
     * @param expression The expression whose expansion is the version.
     */
    public ExpressionVersion(String name, String expression)
    {
        // The superclass holds the name, because it is the one field every version type shares.
        super(name);
        this.expression = expression;
    }

    /**
     * Gets the expression whose expansion is the version.
     * @return
     * The unexpanded expression.
     */
    public String getExpression()
    {
        // Returned as stored; no expansion is done here.
        return expression;
    }
}
