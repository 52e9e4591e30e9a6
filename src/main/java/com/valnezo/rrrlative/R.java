package com.valnezo.rrrlative;

public final class R {
    public static final class anim {
        public static final int splash1=0x7f040000;
        public static final int splash2=0x7f040001;
        public static final int splash3=0x7f040002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int button=0x7f020001;
        public static final int compass=0x7f020002;
        public static final int compass1=0x7f020003;
        public static final int compass2=0x7f020004;
        public static final int gyro=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int logo_3lative=0x7f020007;
        public static final int logo_b_r=0x7f020008;
        public static final int logo_b_r2=0x7f020009;
        public static final int pwer=0x7f02000a;
        public static final int pwer2=0x7f02000b;
    }
    public static final class id {
        public static final int GuiContainer=0x7f060001;
        public static final int MainContainer=0x7f060000;
        public static final int arButton=0x7f060005;
        public static final int bottomBar=0x7f06000d;
        public static final int clientButton=0x7f060003;
        public static final int clientButton2=0x7f060004;
        public static final int compassImage=0x7f06000e;
        public static final int compassImage2=0x7f06000f;
        public static final int dialogChooseDeviceList=0x7f060017;
        public static final int freelativeFingerIndicator=0x7f060012;
        public static final int freelativeImage=0x7f060011;
        public static final int gotoButton1=0x7f060008;
        public static final int gotoButton2=0x7f060009;
        public static final int gotoButton3=0x7f06000a;
        public static final int gotoButton4=0x7f06000b;
        public static final int gotoButton5=0x7f06000c;
        public static final int gyroscopeImage=0x7f060010;
        public static final int imageView1=0x7f060014;
        public static final int imageView2=0x7f060013;
        public static final int imageView3=0x7f060015;
        public static final int playButton=0x7f060007;
        public static final int recButton=0x7f060006;
        public static final int serverButton=0x7f060002;
        public static final int textView1=0x7f060016;
    }
    public static final class layout {
        public static final int game=0x7f030000;
        public static final int menu=0x7f030001;
        public static final int menu_main_bluetoothchoosedevice_dialog=0x7f030002;
        public static final int simple_list_item=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int eula=0x7f050001;
    }
}
