package com.welberex.biglib;

public final class R 
{
    public static final class color 
    {
        public static final int dark_grey=0x7f070000;
        public static final int white=0x7f070001;
    }

    public static final class drawable 
    {
        public static final int welberex_subscriber_background=0x7f020000;
        public static final int welberex_subscriber_backtomenu_button=0x7f020001;
        public static final int welberex_subscriber_border=0x7f020002;
        public static final int welberex_subscriber_close_button=0x7f020003;
        public static final int welberex_subscriber_left_border=0x7f020004;
        public static final int welberex_subscriber_subscribe_button=0x7f020005;
        public static final int welberex_subscriber_top=0x7f020006;
        public static final int icon=0x7f020044;
    }

    public static final class id 
    {
        public static final int NewsletterLayout=0x7f08001f;
        public static final int welberex_subscriber_BackButton=0x7f080016;
        public static final int welberex_subscriber_EmailEditText=0x7f08001a;
        public static final int welberex_subscriber_InfoTextView=0x7f080017;
        public static final int welberex_subscriber_NameEditText=0x7f080019;
        public static final int welberex_subscriber_PrivacyTextView=0x7f08001e;
        public static final int welberex_subscriber_SubscribeButton=0x7f08001b;
        public static final int welberex_subscriber_SubscribeLayout=0x7f080018;
        public static final int welberex_subscriber_ThankButton=0x7f08001d;
        public static final int welberex_subscriber_ThankLayout=0x7f08001c;
    }

    public static final class layout 
    {
        public static final int welberex_subscriber_layout=0x7f030000;
        public static final int welberex_subscriber_layout_parent=0x7f030001;
    }

    public static final class raw 
    {
        public static final int billing_conf=0x7f050000;
        public static final int f2p_config=0x7f050001;
    }

    public static final class string 
    {
        public static final int welberex_subscriber_accepted=0x7f060005;
        public static final int welberex_subscriber_back=0x7f060006;
        public static final int welberex_subscriber_email_hint=0x7f060007;
        public static final int welberex_subscriber_error_title=0x7f06000a;
        public static final int welberex_subscriber_info=0x7f060001;
        public static final int welberex_subscriber_invalid_email_text=0x7f06000b;
        public static final int welberex_subscriber_name_hint=0x7f060008;
        public static final int welberex_subscriber_ok=0x7f06000d;
        public static final int welberex_subscriber_privacy=0x7f060002;
        public static final int welberex_subscriber_request_failed=0x7f06000c;
        public static final int welberex_subscriber_subscribe=0x7f060003;
        public static final int welberex_subscriber_thanks=0x7f060004;
        public static final int welberex_subscriber_title=0x7f060000;
        public static final int welberex_subscriber_wait=0x7f060009;
        public static final int app_name=0x7f06000e;
    }
}
