/*
 * Holds the string keys for the buttons, entries, avatar and person fields, and rule fields of the
 * settlement scheme code. Every constant here equals its own name in lower case, e.g. ADDCARD is
 * "addcard", and nothing else is declared.
 */
package kd.fi.ap.consts;

public class SettleSchemeModel {
    /**
     * Keys for actions on the scheme: viewing the log, settling, and adding, changing or deleting
     * cards and rules.
     */
    public static final String VIEWLOG = "viewlog";
    
    public static final String SETTLE = "settle";
    
    public static final String ADDCARD = "addcard";
    
    public static final String ADDIMG = "addimg";
    
    public static final String ADDLABEL = "addlabel";
    
    public static final String MODIFYCARD = "modifycard";
    
    public static final String DELETERULE = "deleterule";
    
    /**
     * Two entry keys, one for rules and one for organizations.
     */
    public static final String RULEENTRY = "ruleentry";
    
    public static final String ORGENTRY = "orgentry";
    
    /**
     * Keys for the creator and modifier avatars and for a person's name, department and phone.
     */
    public static final String CREATORAVATAR = "creatoravatar";
    
    public static final String MODIFIERAVATAR = "modifieravatar";
    
    public static final String PERSONNAME = "personname";
    
    public static final String PERSONDPT = "persondpt";
    
    public static final String PERSONPHONE = "personphone";
    
    public static final String BTNCANCEL = "btncancel";
    
    public static final String BTNOK = "btnok";
    
    /**
     * Its value "entryentity" is the same string as ManualVerifyViewModel.CARDENTRY.
     */
    public static final String ENTRYENTITY = "entryentity";
    
    public static final String NAME = "name";
    
    public static final String NUMBER = "number";
    
    public static final String REMARK = "remark";

    public static final String MODIFIER = "modifier";
    
    public static final String CREATOR = "creator";
    
    public static final String RULENAME = "rulename";
    
    public static final String RULENUMBER = "rulenumber";
    
    public static final String DESCRIPTION = "description";
    
    /**
     * Settlement relation and time order each have a second key with a "value" suffix, giving two
     * keys per setting.
     */
    public static final String SETTLERELATION = "settlerelation";
    
    public static final String TIMEORDER = "timeorder";
    
    public static final String TIMEORDERVALUE = "timeordervalue";
    
    public static final String SETTLERELATIONVALUE = "settlerelationvalue";
    
    /**
     * Keys for match field info: the main and assistant field, the relation between them, and the
     * flag for matching empty values.
     */
    public static final String MATCHFIELDINFO = "matchfieldinfo";
    
    public static final String MAINFIELD = "mainfield";
    
    public static final String ASSTFIELD = "asstfield";
    
    public static final String MATCHRELATION = "matchrelation";
    
    public static final String ISNULLMATCH = "isnullmatch";
}
