package com.yb.dodge;

// 生成的R类，通过整数类型的ID来找到对应的资源
public final class R {
	  private R() {} //设为私有构造函数，防止直接实例化R类
	  public static final class color {
		    private color() {}

		    public static int bg_deep = 2130771969; //define the color of background
		    public static int ic_launcher_background = 2130771970; // the background of launcher icon
		    public static int accent_orange = 2130771968;
		  }

		// 图标资源
		  public static final class drawable {
		    private drawable() {}

		    public static int ic_launcher_store = 2130837504;
		  }

		  public static final class mipmap {
		    private mipmap() {}

		    public static int ic_launcher = 2130903040; //应用图标
		    public static int ic_launcher_foreground = 2130903041; // 前景图标
		    public static int ic_launcher_round = 2130903042; // 圆形图标
		  }

		  public static final class string {
		    private string() {}

		    public static int app_name = 2130968576;
		  }

		  public static final class style {
		    private style() {}

		    public static int Theme_DodgeFall = 2131034112;
		  }
}
