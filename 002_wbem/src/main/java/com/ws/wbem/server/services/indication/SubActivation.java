package com.ws.wbem.server.services.indication;

import com.ws.wbem.IndicationType;

import org.wbemservices.wbem.query.QueryExp;

/**
 * The part of a filter activation for one source class in one source namespace: the class filter
 * entry that the event service keeps under "namespace:class" (lowercase) in the list of its
 * indication type.
 */
public class SubActivation
{
    private final FilterActivation mParent;
    /** The key of the class filter entry, "namespace:class" in lowercase. */
    final String mKey;
    /** The source class, as the class hierarchy names it. */
    final String mClassName;
    private final IndicationType mIndicationType;
    private final QueryExp mExpression;

    SubActivation(FilterActivation parent, String namespace, String className, IndicationType type, QueryExp expression)
    {
        mParent = parent;
        mKey = (namespace + ":" + className).toLowerCase();
        mClassName = className;
        mIndicationType = type;
        mExpression = expression;
    }

    /** The WHERE expression of the filter's query, or null if the query has none. */
    public QueryExp getExpression()
    {
        return mExpression;
    }

    public IndicationType getIndicationType()
    {
        return mIndicationType;
    }

    public FilterActivation getParentActivation()
    {
        return mParent;
    }
}
