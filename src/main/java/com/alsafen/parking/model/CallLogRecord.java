/*
 * Maps one call log row onto a bean: the DB annotations bind each field to a provider column, and
 * Lombok generates getters and chained setters that return the record.
 */
package com.alsafen.parking.model;

import com.alsafen.parking.db.SqliteDB.DB;

import lombok.Data;
import lombok.experimental.Accessors;

@DB(uri = "content://call_log/calls")
@Data
@Accessors(chain = true)
public class CallLogRecord {

    /**
     * Bound to the same _id column as id below.
     */
    @DB("_id")
    protected Long contactID = null;

    @DB("_id")
    protected Long id = null;

    @DB("number")
    protected String number = null;

    @DB("name")
    protected String cachedName = null;

    @DB("numbertype")
    protected Integer cachedNumberType = null;

    @DB("date")
    protected Long date = null;

    @DB("duration")
    protected Long duratrion = null;

    @DB("type")
    protected Integer type = null;

}
