package kd.fi.ap.vo;

/**
 * Holds three string constants; two of them end in an underscore and serve as prefixes.
 */
public class InvoiceMatchConst {

    public static final String MATCHCACHEPREFIX = "entrymatchcache_";

    public static final String RESULTCACHEPREFIX = "matchresultcache_";

    public static final String CHAINMAPCACHE = "chainmapcache";

}
