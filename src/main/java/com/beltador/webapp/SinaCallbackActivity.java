/*
 * Binds the share SDK's callback base activity to this package, adding nothing of its own.
 */
package com.beltador.webapp;

import io.dcloud.share.sina.AbsSinaCallbackActivity;

public class SinaCallbackActivity extends AbsSinaCallbackActivity {

}
