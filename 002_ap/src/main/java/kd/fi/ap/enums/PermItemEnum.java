/*
 * Permission item IDs kept as string constants, one each for view, add, edit, delete, disable,
 * audit, unaudit and adjust, in the form the permissionItemId argument of
 * BaseDataHelper.checkPermission takes.
 */
package kd.fi.ap.enums;

public class PermItemEnum  {

	public static final String VIEW = "47150e89000000ac";//查看权限
	public static final String ADDNEW = "47156aff000000ac";//新增权限
	public static final String EDIT = "4715a0df000000ac";//修改权限
	public static final String DELETE = "4715e1f1000000ac";//删除权限
	public static final String DISABLE = "47160c2b000000ac";//禁用权限
	public static final String AUDIT = "47162f66000000ac";//审核权限
	public static final String ANTIAUDIT = "47165e8e000000ac";//反审核权限

	/**
	 * 调整权限
	 */
	public static final String ADJUST  = "0A3J+YT5CUD4";
}
