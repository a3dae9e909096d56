// Stand-in for the outside persistence framework: the result set that the database adapter hands out.
package com.adventnet.db.adapter;

import java.sql.ResultSet;

public interface ResultSetAdapter extends ResultSet
{
}
