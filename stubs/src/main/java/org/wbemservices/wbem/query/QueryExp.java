/*
 * Stand-in for the WBEM server's WQL query library: the WHERE expression of a parsed query,
 * evaluated against an indication (or any instance). Nodes: AND/OR, NOT, comparisons (=, <>, !=,
 * <, >, <=, >=) of property paths and literals, and ISA through the class hierarchy.
 */
package org.wbemservices.wbem.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/** A boolean WHERE expression; toString gives it back as query text. */
public abstract class QueryExp
{
    /**
     * Evaluates the expression against the instance. A comparison with a missing property value
     * is false, except that "=" is true when both sides are missing and "<>" when one side is.
     *
     * @throws WBEMException CIM_ERR_FAILED if a property path goes through a value that is not an
     *             embedded instance, or two values of different kinds are ordered
     */
    public abstract boolean apply(CIMInstance inst) throws WBEMException;

    /** AND (and true) or OR (and false) of two expressions. */
    static final class Junction extends QueryExp
    {
        private final boolean mAnd;
        private final QueryExp mLeft, mRight;

        Junction(boolean and, QueryExp left, QueryExp right)
        {
            mAnd = and;
            mLeft = left;
            mRight = right;
        }

        @Override
        public boolean apply(CIMInstance inst) throws WBEMException
        {
            return mAnd ? mLeft.apply(inst) && mRight.apply(inst) : mLeft.apply(inst) || mRight.apply(inst);
        }

        @Override
        public String toString()
        {
            return "(" + mLeft + (mAnd ? " AND " : " OR ") + mRight + ")";
        }
    }

    static final class Not extends QueryExp
    {
        private final QueryExp mExp;

        Not(QueryExp exp)
        {
            mExp = exp;
        }

        @Override
        public boolean apply(CIMInstance inst) throws WBEMException
        {
            return !mExp.apply(inst);
        }

        @Override
        public String toString()
        {
            return "NOT " + mExp;
        }
    }

    /** "path ISA Class": true when the path's value is an embedded instance of Class or a subclass. */
    static final class Isa extends QueryExp
    {
        private final Operand mOperand;
        private final String mClassName;
        private final BiPredicate<String, String> mIsa;

        Isa(Operand operand, String className, BiPredicate<String, String> isa)
        {
            mOperand = operand;
            mClassName = className;
            mIsa = isa;
        }

        @Override
        public boolean apply(CIMInstance inst) throws WBEMException
        {
            Object value = mOperand.value(inst);
            return value instanceof CIMInstance && mIsa.test(((CIMInstance) value).getClassName(), mClassName);
        }

        @Override
        public String toString()
        {
            return mOperand + " ISA " + mClassName;
        }
    }

    static final class Compare extends QueryExp
    {
        private final String mOp;
        private final Operand mLeft, mRight;

        Compare(String op, Operand left, Operand right)
        {
            mOp = op;
            mLeft = left;
            mRight = right;
        }

        @Override
        public boolean apply(CIMInstance inst) throws WBEMException
        {
            Object a = normalize(mLeft.value(inst)), b = normalize(mRight.value(inst));
            boolean equalOp = "=".equals(mOp), notEqualOp = "<>".equals(mOp) || "!=".equals(mOp);
            if (null == a || null == b)
            {
                return equalOp ? a == b : notEqualOp && a != b;
            }
            // a number compared with text: the text is read as a number when it is one
            if (a instanceof BigDecimal && b instanceof String)
            {
                b = toNumber((String) b);
            }
            else if (b instanceof BigDecimal && a instanceof String)
            {
                a = toNumber((String) a);
            }
            if (equalOp || notEqualOp)
            {
                return a.equals(b) == equalOp;
            }
            if (!(a instanceof Comparable) || a.getClass() != b.getClass())
            {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot order " + a + " and " + b + " in " + this);
            }
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            switch (mOp)
            {
                case "<":
                    return c < 0;
                case ">":
                    return c > 0;
                case "<=":
                    return c <= 0;
                default:
                    return c >= 0;
            }
        }

        private static Object toNumber(String text)
        {
            try
            {
                return new BigDecimal(text.trim()).stripTrailingZeros();
            }
            catch (NumberFormatException e)
            {
                return text;
            }
        }

        /** Numbers become BigDecimal, arrays lists, date/times their DMTF text. */
        private static Object normalize(Object value)
        {
            if (value instanceof Number)
            {
                return toNumber(value.toString());
            }
            if (value instanceof Character || value instanceof CIMDateTime)
            {
                return value.toString();
            }
            if (value instanceof Object[])
            {
                List<Object> list = new ArrayList<>();
                for (Object item : (Object[]) value)
                {
                    list.add(normalize(item));
                }
                return list;
            }
            return value;
        }

        @Override
        public String toString()
        {
            return mLeft + " " + mOp + " " + mRight;
        }
    }

    /** A literal or a property path such as SourceInstance.CIM_StorageVolume::OperationalStatus. */
    static final class Operand
    {
        private final Object mLiteral;
        private final String[] mPath;
        private final String mText;
        private final BiPredicate<String, String> mIsa;

        Operand(Object literal, String[] path, String text, BiPredicate<String, String> isa)
        {
            mLiteral = literal;
            mPath = path;
            mText = text;
            mIsa = isa;
        }

        /**
         * The literal, or the value at the end of the path: each step names a property of the
         * instance reached so far. A step "Class::Prop" gives null unless that instance is of
         * Class or a subclass. A missing property gives null.
         */
        Object value(CIMInstance inst) throws WBEMException
        {
            if (null == mPath)
            {
                return mLiteral;
            }
            Object current = inst;
            for (String step : mPath)
            {
                if (null == current)
                {
                    return null;
                }
                if (!(current instanceof CIMInstance))
                {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "In " + mText + ", " + step + " is not a property of an embedded instance");
                }
                CIMInstance ci = (CIMInstance) current;
                String name = step;
                int scope = step.indexOf("::");
                if (scope >= 0)
                {
                    if (!mIsa.test(ci.getClassName(), step.substring(0, scope)))
                    {
                        return null;
                    }
                    name = step.substring(scope + 2);
                }
                current = null;
                for (CIMProperty<?> prop : ci.getProperties())
                {
                    if (prop.getName().equalsIgnoreCase(name))
                    {
                        current = prop.getValue();
                    }
                }
            }
            return current;
        }

        @Override
        public String toString()
        {
            return mText;
        }
    }
}
