package com.syrebex.lib;

public final class R {
    public static final class color {
        /** 蓝色
         */
        public static final int aliceblue=0x7f060034;
        /** 古董白
         */
        public static final int antiquewhite=0x7f06002a;
        /** 蓝绿色/浅绿色
         */
        public static final int aqua=0x7f060089;
        /** 碧绿色
         */
        public static final int aquamarine=0x7f06006b;
        /** 天蓝色
         */
        public static final int azure=0x7f060032;
        /** 米黄色/米色
         */
        public static final int beige=0x7f06002f;
        /** 陶坯黄
         */
        public static final int bisque=0x7f060015;
        /** 黑色
         */
        public static final int black=0x7f060098;
        /** 白杏黄
         */
        public static final int blanchedalmond=0x7f060013;
        /** 蓝色
         */
        public static final int blue=0x7f060094;
        /** 紫罗兰蓝色
         */
        public static final int blueviolet=0x7f060063;
        /** 棕色
         */
        public static final int brown=0x7f060058;
        /** 结实的树
         */
        public static final int burlywood=0x7f06003c;
        /** 军服蓝
         */
        public static final int cadetblue=0x7f060079;
        /** 黄绿色
         */
        public static final int chartreuse=0x7f06006c;
        /** 巧克力色
         */
        public static final int chocolate=0x7f060047;
        /** 珊瑚色
         */
        public static final int coral=0x7f06001f;
        /** 车矢菊
         */
        public static final int cornflowerblue=0x7f060078;
        /** 米绸色
         */
        public static final int cornsilk=0x7f06000f;
        /** 深红色
         */
        public static final int crimson=0x7f06003f;
        /** 青色/蓝绿色/浅绿色
         */
        public static final int cyan=0x7f06008a;
        /** 深蓝色
         */
        public static final int darkblue=0x7f060096;
        /** 深青色
         */
        public static final int darkcyan=0x7f060090;
        /** 深金黄色
         */
        public static final int darkgoldenrod=0x7f06004f;
        /** 深灰色
         */
        public static final int darkgray=0x7f060056;
        /** 深绿色
         */
        public static final int darkgreen=0x7f060093;
        /** 深灰色
         */
        public static final int darkgrey=0x7f060057;
        /** 暗卡其色
         */
        public static final int darkkhaki=0x7f06004c;
        /** 深洋红色
         */
        public static final int darkmagenta=0x7f060061;
        /** 墨绿色
         */
        public static final int darkolivegreen=0x7f06007a;
        /** 深橙色
         */
        public static final int darkorange=0x7f06001e;
        /** 深洋兰紫
         */
        public static final int darkorchid=0x7f06005a;
        /** 深红色
         */
        public static final int darkred=0x7f060062;
        /** 深肉色/鲜肉色
         */
        public static final int darksalmon=0x7f060039;
        /** 深海绿
         */
        public static final int darkseagreen=0x7f06005f;
        /** 深岩蓝
         */
        public static final int darkslateblue=0x7f06007d;
        /** 深岩灰
         */
        public static final int darkslategray=0x7f060083;
        /** 深绿宝石
         */
        public static final int darkturquoise=0x7f06008e;
        /** 深紫罗兰色
         */
        public static final int darkviolet=0x7f06005c;
        /** 深粉色
         */
        public static final int deeppink=0x7f060023;
        /** 深天蓝色
         */
        public static final int deepskyblue=0x7f06008f;
        /** 昏灰色
         */
        public static final int dimgray=0x7f060075;
        /** 昏灰色
         */
        public static final int dimgrey=0x7f060076;
        public static final int dodgerblue=0x7f060087;
        /** 火砖色
         */
        public static final int firebrick=0x7f060050;
        /** 花的白色
         */
        public static final int floralwhite=0x7f06000d;
        /** 森林绿
         */
        public static final int forestgreen=0x7f060085;
        /** 紫红色
         */
        public static final int fuchsia=0x7f060024;
        /** 淡灰色
         */
        public static final int gainsboro=0x7f06003e;
        /** 幽灵白
         */
        public static final int ghostwhite=0x7f06002c;
        /** 金
         */
        public static final int gold=0x7f060019;
        /** 金菊花
         */
        public static final int goldenrod=0x7f060041;
        /** 灰色
         */
        public static final int gray=0x7f060066;
        /** 绿色
         */
        public static final int green=0x7f060092;
        /** 绿色/黄绿色
         */
        public static final int greenyellow=0x7f060054;
        /** 灰色
         */
        public static final int grey=0x7f060067;
        /** 蜜白
         */
        public static final int honeydew=0x7f060033;
        /** 热情的粉红
         */
        public static final int hotpink=0x7f060020;
        /** 印度红
         */
        public static final int indianred=0x7f060049;
        /** 靛青
         */
        public static final int indigo=0x7f06007b;
        /** 象牙白
         */
        public static final int ivory=0x7f060009;
        /** 卡其色
         */
        public static final int khaki=0x7f060035;
        /** 熏衣草淡紫色
         */
        public static final int lavender=0x7f06003a;
        /** 熏衣草红
         */
        public static final int lavenderblush=0x7f060011;
        /** 草坪绿
         */
        public static final int lawngreen=0x7f06006d;
        /** 柠檬薄纱
         */
        public static final int lemonchiffon=0x7f06000e;
        /** 亮蓝
         */
        public static final int lightblue=0x7f060055;
        /** 淡珊瑚色
         */
        public static final int lightcoral=0x7f060036;
        /** 淡青色
         */
        public static final int lightcyan=0x7f06003b;
        /** 亮金黄色
         */
        public static final int lightgoldenrodyellow=0x7f060028;
        /** 淡灰色
         */
        public static final int lightgray=0x7f060044;
        /** 淡绿色
         */
        public static final int lightgreen=0x7f06005e;
        /** 淡灰色
         */
        public static final int lightgrey=0x7f060045;
        /** 淡粉红
         */
        public static final int lightpink=0x7f06001b;
        /** 浅肉色/亮鲑鱼肉色
         */
        public static final int lightsalmon=0x7f06001d;
        /** 浅海洋绿
         */
        public static final int lightseagreen=0x7f060086;
        /** 淡蓝色
         */
        public static final int lightskyblue=0x7f060064;
        /** 淡石板灰
         */
        public static final int lightslategray=0x7f06006f;
        /** 淡石板灰
         */
        public static final int lightslategrey=0x7f060070;
        /** 亮钢兰
         */
        public static final int lightsteelblue=0x7f060052;
        /** 亮黄色
         */
        public static final int lightyellow=0x7f06000a;
        /** 酸橙色
         */
        public static final int lime=0x7f06008c;
        /** 酸橙绿
         */
        public static final int limegreen=0x7f060082;
        /** 亚麻色
         */
        public static final int linen=0x7f060029;
        /** 洋红色
         */
        public static final int magenta=0x7f060025;
        /** 褐色
         */
        public static final int maroon=0x7f06006a;
        /** 中海洋绿
         */
        public static final int mediumaquamarine=0x7f060077;
        /** 中蓝色
         */
        public static final int mediumblue=0x7f060095;
        /** 中兰花紫
         */
        public static final int mediumorchid=0x7f06004e;
        /** 中紫色
         */
        public static final int mediumpurple=0x7f06005d;
        /** 中海洋绿
         */
        public static final int mediumseagreen=0x7f060081;
        /** 中暗蓝色
         */
        public static final int mediumslateblue=0x7f06006e;
        /** 中春绿色
         */
        public static final int mediumspringgreen=0x7f06008d;
        /** 中绿宝石
         */
        public static final int mediumturquoise=0x7f06007c;
        /** 中紫罗兰红色
         */
        public static final int mediumvioletred=0x7f06004a;
        /** 午夜蓝
         */
        public static final int midnightblue=0x7f060088;
        /** 薄荷奶油
         */
        public static final int mintcream=0x7f06002d;
        /** 雾玫瑰
         */
        public static final int mistyrose=0x7f060014;
        /** 鹿皮黄/鹿皮色/鹿皮靴
         */
        public static final int moccasin=0x7f060016;
        /** 纳瓦白
         */
        public static final int navajowhite=0x7f060017;
        /** 海军蓝
         */
        public static final int navy=0x7f060097;
        /** 老花色
         */
        public static final int oldlace=0x7f060027;
        /** 橄榄色
         */
        public static final int olive=0x7f060068;
        /** 橄榄褐色
         */
        public static final int olivedrab=0x7f060073;
        /** 橙色
         */
        public static final int orange=0x7f06001c;
        /** 橙红色
         */
        public static final int orangered=0x7f060022;
        /** 兰花紫
         */
        public static final int orchid=0x7f060042;
        /** 灰金黄
         */
        public static final int palegoldenrod=0x7f060037;
        /** 淡绿色
         */
        public static final int palegreen=0x7f06005b;
        /** 苍白绿宝石
         */
        public static final int paleturquoise=0x7f060053;
        /** 灰紫罗兰红色
         */
        public static final int palevioletred=0x7f060040;
        /** 番木瓜
         */
        public static final int papayawhip=0x7f060012;
        /** 桃肉色
         */
        public static final int peachpuff=0x7f060018;
        /** 秘鲁色
         */
        public static final int peru=0x7f060048;
        /** 粉红色
         */
        public static final int pink=0x7f06001a;
        /** 洋李色/红李色
         */
        public static final int plum=0x7f06003d;
        /** 灰粉蓝
         */
        public static final int powderblue=0x7f060051;
        /** 紫色
         */
        public static final int purple=0x7f060069;
        /** 红色
         */
        public static final int red=0x7f060026;
        /** 玫瑰褐色
         */
        public static final int rosybrown=0x7f06004d;
        /** 皇家蓝
         */
        public static final int royalblue=0x7f06007f;
        /** 马鞍棕色
         */
        public static final int saddlebrown=0x7f060060;
        /** 鲑肉色
         */
        public static final int salmon=0x7f06002b;
        /** 沙褐色
         */
        public static final int sandybrown=0x7f060031;
        /** 海洋绿
         */
        public static final int seagreen=0x7f060084;
        /** 海贝壳
         */
        public static final int seashell=0x7f060010;
        /** 黄土赭色
         */
        public static final int sienna=0x7f060059;
        /** 银色
         */
        public static final int silver=0x7f06004b;
        /** 天蓝色
         */
        public static final int skyblue=0x7f060065;
        /** 石板蓝
         */
        public static final int slateblue=0x7f060074;
        /** 石板灰
         */
        public static final int slategray=0x7f060071;
        /** 石板灰
         */
        public static final int slategrey=0x7f060072;
        /** 雪白色
         */
        public static final int snow=0x7f06000c;
        /** 春绿色
         */
        public static final int springgreen=0x7f06008b;
        /** 钢青色/钢蓝色
         */
        public static final int steelblue=0x7f06007e;
        /** 茶色
         */
        public static final int tan=0x7f060046;
        /** 水鸭色
         */
        public static final int teal=0x7f060091;
        /** 蓟色
         */
        public static final int thistle=0x7f060043;
        /** 番茄色/西红柿色
         */
        public static final int tomato=0x7f060021;
        /** 绿宝石
         */
        public static final int turquoise=0x7f060080;
        /** 紫罗兰色
         */
        public static final int violet=0x7f060038;
        /** 麦黄色/小麦色
         */
        public static final int wheat=0x7f060030;
        /** 白色
         */
        public static final int white=0x7f060008;
        /** 烟白
         */
        public static final int whitesmoke=0x7f06002e;
        /** 黄色
         */
        public static final int yellow=0x7f06000b;
        public static final int Calendar_WeekBgColor = 0x7f060099;
        public static final int Calendar_WeekFontColor = 0x7f06009a;
        public static final int Calendar_DayBgColor = 0x7f06009b;
        public static final int unPresentMonth_FontColor = 0x7f06009d;
        public static final int isPresentMonth_FontColor = 0x7f06009e;
        public static final int isToday_BgColor = 0x7f06009f;
        public static final int isHoliday_BgColor = 0x7f06009c;
        public static final int specialReminder = 0x7f0600a0;
        public static final int commonReminder = 0x7f0600a1;
        public static final int dayEventCarlendar = 0x7f0600a2;
        public static final int f333 = 0x7f060003;
        public static final int f666 = 0x7f060004;
        public static final int f999 = 0x7f060005;
        public static final int fccc = 0x7f060006;
        public static final int fddd = 0x7f060007;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020030;
        public static final int lib_oval_view=0x7f020037;
        public static final int lib_rect2_view=0x7f020038;
        public static final int lib_rect_view=0x7f020039;
        public static final int lib_shape=0x7f02003a;
        public static final int lib_shape_selected=0x7f02003b;
    }
    public static final class string {
        public static final int icon_fullscreen = 0x7f070011;
        public static final int icon_nofull = 0x7f070010;
        public static final int icon_play = 0x7f07000d;
        public static final int icon_puase = 0x7f07000e;
        public static final int icon_smooth = 0x7f07000f;
        public static final int icon_talk = 0x7f070012;
        public static final int icon_notalk = 0x7f070013;
        public static final int icon_shots = 0x7f070014;
        public static final int icon_record = 0x7f070015;
        public static final int icon_stop_record = 0x7f070016;
        public static final int icon_record_flag = 0x7f070017;
        public static final int icon_flip = 0x7f070018;
        public static final int icon_alarm = 0x7f070019;
        public static final int icon_voice = 0x7f07001a;
        public static final int icon_mute = 0x7f07001b;
        public static final int icon_history = 0x7f07001c;
        public static final int icon_setting = 0x7f07001d;
        public static final int icon_remote_ctrl = 0x7f07001e;
        public static final int icon_up = 0x7f07001f;
        public static final int icon_down = 0x7f070020;
        public static final int icon_left = 0x7f070021;
        public static final int icon_right = 0x7f070022;
        public static final int icon_reset = 0x7f070023;
        public static final int icon_menu = 0x7f070024;
        public static final int icon_bar_voice = 0x7f070025;
        public static final int icon_bar_mute = 0x7f070026;
        public static final int icon_bar_play = 0x7f070027;
        public static final int icon_bar_stop = 0x7f070028;
        public static final int icon_bar_back = 0x7f070029;
        public static final int lib_name = 0x7f07002a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f08000c;
        /**
         * Application theme.
         */
        public static final int AppTheme=0x7f080005;
        public static final int DefaultFontStyle = 0x7f080002;
        public static final int DefaultStyle = 0x7f080004;
        public static final int H5Theme=0x7f080006;
        public static final int shapeButton = 0x7f080007;
        public static final int shapeButtonSelected = 0x7f080008;
        public static final int rectButton = 0x7f080009;
        public static final int DefaultBgColor = 0x7f080003;
        public static final int rectButton2 = 0x7f08000a;
        public static final int ovalButton = 0x7f08000b;
    }
}
