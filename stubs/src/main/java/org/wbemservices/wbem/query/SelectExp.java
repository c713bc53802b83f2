/*
 * Stand-in for the WBEM server's WQL query library: parses
 * "SELECT * | p1, p2 FROM Class [WHERE expr]" into its select list, FROM class and WHERE
 * expression. The expression may use AND, OR, NOT, parentheses, =, <>, !=, <, >, <=, >=, ISA,
 * property paths (SourceInstance.Prop, PreviousInstance.Class::Prop), and string ('..' or ".."),
 * number, TRUE/FALSE and NULL literals. Keywords ignore case.
 */
package org.wbemservices.wbem.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wbem.WBEMException;

/** A parsed WQL SELECT statement. */
public class SelectExp
{
    // one token per match: identifier (with an optional Class:: scope), quoted string, number, or
    // operator/punctuation
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:([A-Za-z_]\\w*(?:::[A-Za-z_]\\w*)?)"
        + "|'((?:[^'\\\\]|\\\\.)*)'|\"((?:[^\"\\\\]|\\\\.)*)\"|([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)"
        + "|(<>|!=|<=|>=|[=<>(),.*]))");

    private final String mQuery;
    private final BiPredicate<String, String> mIsa;
    /** Tokens as {kind, text}; kind is "i"dent, "s"tring, "n"umber or "o"perator. */
    private final List<String[]> mTokens = new ArrayList<>();
    private int mPos;

    private final SelectList mSelectList;
    private final String mClassName;
    private final QueryExp mWhere;

    /**
     * Parses the query.
     *
     * @param query the WQL text
     * @param isa the class hierarchy: isa.test(a, b) is true when class a is b or a subclass of b
     *            (names as written, compared by the predicate); used by ISA and Class:: scopes
     * @throws WBEMException CIM_ERR_INVALID_PARAMETER if the text is no such statement
     */
    public SelectExp(String query, BiPredicate<String, String> isa) throws WBEMException
    {
        mQuery = query;
        mIsa = isa;
        if (null == query)
        {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "No query");
        }
        Matcher m = TOKEN.matcher(query);
        int at = 0;
        while (at < query.length() && !query.substring(at).isBlank())
        {
            if (!m.region(at, query.length()).lookingAt())
            {
                throw error("unexpected text at \"" + query.substring(at).trim() + "\"");
            }
            for (int group = 1; group <= 5; ++group)
            {
                if (null != m.group(group))
                {
                    String text = group == 2 || group == 3 ? m.group(group).replaceAll("\\\\(.)", "$1") : m.group(group);
                    mTokens.add(new String[]{"-issno".substring(group, group + 1), text}); // kind by group
                    break;
                }
            }
            at = m.end();
        }
        keyword("SELECT");
        List<String> names = null;
        if (!accept("*"))
        {
            names = new ArrayList<>();
            do
            {
                String name = identifier();
                names.add(name.substring(name.lastIndexOf(':') + 1).toLowerCase()); // without a Class:: scope
            }
            while (accept(","));
        }
        mSelectList = new SelectList(names);
        keyword("FROM");
        mClassName = identifier();
        mWhere = acceptKeyword("WHERE") ? parseOr() : null;
        if (mPos < mTokens.size())
        {
            throw error("unexpected \"" + mTokens.get(mPos)[1] + "\"");
        }
    }

    /** The select list; for "*" one that keeps every property. Never null. */
    public SelectList getSelectList()
    {
        return mSelectList;
    }

    /** The class named after FROM. */
    public String getClassName()
    {
        return mClassName;
    }

    /** The WHERE expression, or null when the query has none. */
    public QueryExp getWhereClause()
    {
        return mWhere;
    }

    private QueryExp parseOr() throws WBEMException
    {
        QueryExp exp = parseAnd();
        while (acceptKeyword("OR"))
        {
            exp = new QueryExp.Junction(false, exp, parseAnd());
        }
        return exp;
    }

    private QueryExp parseAnd() throws WBEMException
    {
        QueryExp exp = parseNot();
        while (acceptKeyword("AND"))
        {
            exp = new QueryExp.Junction(true, exp, parseNot());
        }
        return exp;
    }

    private QueryExp parseNot() throws WBEMException
    {
        if (acceptKeyword("NOT"))
        {
            return new QueryExp.Not(parseNot());
        }
        if (accept("("))
        {
            QueryExp exp = parseOr();
            if (!accept(")"))
            {
                throw error("missing )");
            }
            return exp;
        }
        QueryExp.Operand left = operand();
        if (acceptKeyword("ISA"))
        {
            return new QueryExp.Isa(left, identifier(), mIsa);
        }
        String[] op = next();
        if (!"o".equals(op[0]) || !op[1].matches("<>|!=|<=|>=|[=<>]"))
        {
            throw error("comparison expected instead of \"" + op[1] + "\"");
        }
        return new QueryExp.Compare(op[1], left, operand());
    }

    private QueryExp.Operand operand() throws WBEMException
    {
        String[] token = next();
        switch (token[0])
        {
            case "s":
                return new QueryExp.Operand(token[1], null, "'" + token[1].replace("'", "\\'") + "'", mIsa);
            case "n":
                return new QueryExp.Operand(new BigDecimal(token[1]), null, token[1], mIsa);
            case "i":
                if (token[1].equalsIgnoreCase("TRUE") || token[1].equalsIgnoreCase("FALSE"))
                {
                    return new QueryExp.Operand(Boolean.valueOf(token[1].toUpperCase().equals("TRUE")), null, token[1], mIsa);
                }
                if (token[1].equalsIgnoreCase("NULL"))
                {
                    return new QueryExp.Operand(null, null, token[1], mIsa);
                }
                List<String> path = new ArrayList<>();
                path.add(token[1]);
                while (accept("."))
                {
                    path.add(identifier());
                }
                return new QueryExp.Operand(null, path.toArray(new String[0]), String.join(".", path), mIsa);
            default:
                throw error("operand expected instead of \"" + token[1] + "\"");
        }
    }

    private String[] next() throws WBEMException
    {
        if (mPos >= mTokens.size())
        {
            throw error("unexpected end");
        }
        return mTokens.get(mPos++);
    }

    private String identifier() throws WBEMException
    {
        String[] token = next();
        if (!"i".equals(token[0]))
        {
            throw error("name expected instead of \"" + token[1] + "\"");
        }
        return token[1];
    }

    private boolean accept(String punctuation)
    {
        if (mPos < mTokens.size() && "o".equals(mTokens.get(mPos)[0]) && punctuation.equals(mTokens.get(mPos)[1]))
        {
            ++mPos;
            return true;
        }
        return false;
    }

    private boolean acceptKeyword(String word)
    {
        if (mPos < mTokens.size() && "i".equals(mTokens.get(mPos)[0]) && word.equalsIgnoreCase(mTokens.get(mPos)[1]))
        {
            ++mPos;
            return true;
        }
        return false;
    }

    private void keyword(String word) throws WBEMException
    {
        if (!acceptKeyword(word))
        {
            throw error(word + " expected");
        }
    }

    private WBEMException error(String problem)
    {
        return new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Invalid query \"" + mQuery + "\": " + problem);
    }
}
