/*
 * Builds empty table value setters that declare the columns for the two grids of a manual
 * verification form: main bill rows and assisting bill rows. Both declare the same 17 columns in
 * the same order and differ only in the main_ or asst_ prefix. The columns cover bill identity and
 * date, currency and rate, material and units, unit price, and unverified and current verify
 * quantities and amounts.
 */
package kd.fi.ap.helper;

import kd.bos.entity.datamodel.TableValueSetter;

public class ManualVerifyPluginHelper {

	/**
	 * Each call returns a new setter with its columns declared and no rows, so separate callers
	 * never share row data.
	 */
	public static TableValueSetter getMainBillSetter()
	{
		TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("main_id", new Object[0]);
        vs.addField("main_entryid", new Object[0]);
        vs.addField("main_billno", new Object[0]);
        vs.addField("main_bizdate", new Object[0]);
        vs.addField("main_currency", new Object[0]);
        vs.addField("main_exchangerate", new Object[0]);
        vs.addField("main_material", new Object[0]);
        vs.addField("main_modelnum", new Object[0]);
        vs.addField("main_measureunit", new Object[0]);
        vs.addField("main_convertrate", new Object[0]);
        vs.addField("main_baseunit", new Object[0]);
        vs.addField("main_unitprice", new Object[0]);
        vs.addField("main_unverifyqty", new Object[0]);
        vs.addField("main_curverifyqty", new Object[0]);
        vs.addField("main_curverifybaseqty", new Object[0]);
        vs.addField("main_unverifyamt", new Object[0]);
        vs.addField("main_curverifyamt", new Object[0]);

        return vs;
	}

	/**
	 * Mirrors getMainBillSetter column for column, so the assisting grid keeps the same field
	 * sequence and meaning as the main grid.
	 */
	public static TableValueSetter getAsstBillSetter()
	{
		TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("asst_id", new Object[0]);
        vs.addField("asst_entryid", new Object[0]);
        vs.addField("asst_billno", new Object[0]);
        vs.addField("asst_bizdate", new Object[0]);
        vs.addField("asst_currency", new Object[0]);
        vs.addField("asst_exchangerate", new Object[0]);
        vs.addField("asst_material", new Object[0]);
        vs.addField("asst_modelnum", new Object[0]);
        vs.addField("asst_measureunit", new Object[0]);
        vs.addField("asst_convertrate", new Object[0]);
        vs.addField("asst_baseunit", new Object[0]);
        vs.addField("asst_unitprice", new Object[0]);
        vs.addField("asst_unverifyqty", new Object[0]);
        vs.addField("asst_curverifyqty", new Object[0]);
        vs.addField("asst_curverifybaseqty", new Object[0]);
        vs.addField("asst_unverifyamt", new Object[0]);
        vs.addField("asst_curverifyamt", new Object[0]);

        return vs;
	}
}
