/*
 * Checks at startup that an Intent aimed at SendSmsActivity, wrapped in a SerPair with a text
 * label, can be cloned through BaseUtils.cloneSerializable. It prints OK on success and a stack
 * trace on any Throwable.
 */
package com.alsafen.parking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alsafen.parking.utils.SerPair;
import com.robinlabs.utils.BaseUtils;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			Intent intent = new Intent("com.alsafen.parking.SEND_SMS");
			intent.setClass(App.self, SendSmsActivity.class);
			intent.putExtra("bg", false);
			SerPair<CharSequence, Intent> intentSerPair = new SerPair<CharSequence, Intent>("aaaa", intent);			
			SerPair<CharSequence, Intent> intentSerPair1 = BaseUtils.cloneSerializable( intentSerPair );
			System.out.println("OK");
		}catch(Throwable e){
			e.printStackTrace();
		}
		
	}

}
