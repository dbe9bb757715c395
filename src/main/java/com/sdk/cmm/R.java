package com.sdk.cmm;

/**
 * Resource ids.
 */
public final class R {

    /**
     * Layout ids.
     */
    public static final class layout {

        public static final int main = 0x7f030049;
        
        public static final int dialognum = 0x7f030031;
        
        public static final int dialog = 0x7f030030;
        
    }

    /**
     * View ids.
     */
    public static final class id {
        
        public static final int num = 0x7f0a00be;

        public static final int textView1 = 0x7f0a006a;
        
        public static final int dialog = 0x7f0a00bb;
        
        public static final int paycode = 0x7f0a00bc;
    }

    /**
     * Constants for general strings.
     */
    public static final class string {

        public static final int app_name = 0x7f060000;

        public static final int billing = 0x7f060001;

        public static final int query = 0x7f060002;

        public static final int unsub = 0x7f060003;
        public static final int queryText = 0x7f060006;
        public static final int unsubText = 0x7f060005;
        
        public static final int billingText = 0x7f060004;
        public static final int queryintro = 0x7f060009;
        public static final int unsubintro = 0x7f060008;
        public static final int billingintro = 0x7f060007;
        public static final int clean = 0x7f06000a;
        public static final int billingNextText = 0x7f06000b;
        public static final int billingNext = 0x7f06000c;
        public static final int billingNextintro = 0x7f06000d;
        
    }

    public final static class style {
    	public static final int Theme_UPPay = 0x7f070000;
    	public static final int AppBaseTheme = 0x7f070001;
    	public static final int AppTheme = 0x7f070002;
    }
    
    public final static class drawable {
    	public static final int icon = 0x7f0200df;
    	public static final int ic_launcher = 0x7f0200dd;
    }
}
