package com.beltador.webapp;

import android.app.Activity;

/**
 * 普通页面
 */
public class WebPage extends Activity {
}
