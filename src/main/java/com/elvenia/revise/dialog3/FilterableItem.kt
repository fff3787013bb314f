package com.elvenia.revise.dialog3

class FilterableItem(val value: String)
{
    fun matches(query: String): Boolean
    {
        // Splits on single spaces. An empty query gives one empty keyword, and an empty keyword is
        // contained in every value, so an empty query, or a double space, matches every item.
        val keywords = query.split(" ").toTypedArray()
        return matchesAny(keywords)
    }

    // True when any keyword occurs in the value, ignoring case
    fun matchesAny(keywords: Array<String>): Boolean
    {
        for (keyword in keywords)
        {
            if (value != null && value.lowercase().contains(keyword.lowercase()))
                return true
        }

        return false
    }
}
