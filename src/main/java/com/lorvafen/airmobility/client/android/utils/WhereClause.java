package com.lorvafen.airmobility.client.android.utils;

import java.util.ArrayList;
import java.util.List;

public class WhereClause {


    //region data members
    protected List<String> m_clauseList = new ArrayList<>();
	//endregion


    //region constructors
    public WhereClause() {}


    public WhereClause(WhereClause whereClause) {
        append(whereClause);
	}


    public WhereClause(String clause) {
        append( clause );
	}


    public WhereClause(String columnNameString, String comparisonOperatorString, String queryValueString) {
        append( columnNameString, comparisonOperatorString, queryValueString );
	}
    //endregion


    //region getClauseCount
    /**
     * Returns the number of clauses in the where clause.
     *
     * @return number of clauses in the where clause
     */

    public int getClauseCount() {
        if ( m_clauseList == null ) {
            return 0;
        }

        return m_clauseList.size();
    }
    //endregion


    //region append
    /**
     * Appends a where clause to the where clause.
     *
     * @param whereClause
     *             where clause to add
     */

    public void append(WhereClause whereClause) {
        // The nested clause is added without its "where" keyword and without parentheses; an empty
        // one adds nothing.
        if ( !whereClause.isEmpty() ) {
            m_clauseList.add( whereClause.trim() );
        }
    }
    //endregion


    //region append
    /**
     * Create and adds a where clause to the overall statement.
     *
     * @param columnName
     *            column to search
     * @param comparisonOperator
     *            comparison operator (=, <, >, !=, etc.)
     * @param queryValue
     *            value to match during the search
     */

    public void append(String columnName, String comparisonOperator, String queryValue) {
        // Parts are trimmed and joined by single spaces; the value goes in verbatim, so a string
        // value must arrive already quoted.
        m_clauseList.add(columnName.trim() + " " + comparisonOperator.trim() + " " + queryValue.trim());
    }
    //endregion


    //region append
    /**
     * Create and adds a where clause to the overall statement.
     *
     * @param queryString
     *            query string
     */


    public void append(String queryString) {
        // The text is stored after trimming, and an empty string still counts as a clause.
        m_clauseList.add(queryString.trim());
	}
    //endregion


    //region trim
    /**
     * Returns the where clause as a string without the "where" keyword.
     *
     * @return where clause without the where keyword.
     */

    public String trim() {
        String whereClause = toString();

        // Case-insensitive; strips exactly the six characters of "where ". Example: "where a = 1"
        // gives "a = 1".
        if ( whereClause.toLowerCase().startsWith("where ") ) {
            whereClause = whereClause.substring(6);
        }

        return whereClause;
    }
    //endregion


    //region toString
    /**
     * Returns the where clause as a string.
     *
     * @return where clause
     */

    public String toString() {
        if ( isEmpty() ) {
            return "";
        }

        // Example: ["a = 1", "b > 2"] gives "where a = 1 and b > 2"; no clauses give "".
        StringBuffer whereClause = new StringBuffer("where ");

        for ( int i=0; i<m_clauseList.size(); i++ ) {
            whereClause.append((String) m_clauseList.get(i));

            if ( i < m_clauseList.size()-1 ) {
                whereClause.append(" and ");
            }
        }

        return whereClause.toString();
    }
    //endregion


    //region isEmpty
    /**
     * Returns true if the where clause has no clauses.
     *
     * @return true if the where clause is empty
     */

    public boolean isEmpty() {
        return ( m_clauseList == null || m_clauseList.isEmpty() );
    }
    //endregion

}
