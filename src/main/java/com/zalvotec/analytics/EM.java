/*
 * Builds one-line exception descriptions and reports process errors through A. handleProcessError
 * formats the error, stores it with a timestamp as A's "error" screen suffix, and sends it as a
 * non-fatal custom exception. getExceptionInfo writes the class name, the quoted message and a
 * trace from D.getTrace filtered by the app's package prefix. With fullInfo set, it adds a
 * bracketed block with the cause, extra, device and OS version. A failure while formatting is
 * appended after "##" through _appendShortError.
 */
package com.zalvotec.analytics;

import android.content.Context;
import android.os.Build;

import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EM {
	Context c;
	public EM(Context c) {
		this.c = c;
	}

	public void handleProcessError(Throwable t, String m) {
		String msg = getExceptionInfo(c, t, m, true);
		A.updateScreenSuffix("error", " " + msg + (" @" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date())));
		A.sendCustomException(msg, false);
	}

	public static String getExceptionInfo( Context c, Throwable t, String m, boolean fullInfo ) {
		StringBuilder err = new StringBuilder();
		String pp = c.getPackageName() + ".";
		try {
			err
					.append( t.getClass().getName() );
			if( t.getMessage() != null ) {
				err.append( ' ' );
				err.append( '"' );
				err.append( t.getMessage() );
				err.append( '"' );
			}
			err.append( " at " );
			err.append( D.getTrace(t.getStackTrace(), 0,  pp) );
			if( fullInfo ) {
				// The block opens as " [, " because each entry begins with a comma.
				err.append( " [" );
				if( t.getCause() != null ) {
					// The cause is formatted without fullInfo, so only the direct cause appears
					// and nothing of its own cause.
					err.append( ", cause=(" + getExceptionInfo(c, t.getCause(), null, false) + ")" );
				}
				if( m != null ) {
					err.append( ", extra=" + m);
				}
				err.append( ", device=" + getDeviceName() );
				err.append( ", v=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT );
				err.append( ']' );
			}
		} catch ( Throwable e ) {
			_appendShortError( c, err, "##", e );
		}
		return err.toString();
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Example: maker "Acme" with model "Acme X1" gives "Acme X1", and with model "X1" it also
		// gives "Acme X1".
		if ( model.startsWith(manufacturer) ) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Unlike A.capitalize, this neither lowercases nor trims the string.
	 */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if ( Character.isUpperCase(first) ) return s;
		return (Character.toUpperCase(first) + s.substring(1));
	}

	public static void _appendShortError( Context c, StringBuilder err, String m, Throwable e ) {
		String pp = c.getPackageName() + ".";
		try {
			err.append(m);
			err.append( e.getMessage() );
			err.append( "@" );
			err.append( D.getTrace( e.getStackTrace(), 0, pp) );
		} catch( Throwable t ) {
			// If appending the error itself fails, only "####" and that failure's message are
			// added.
			err.append( "####" + t.getMessage() );
		}
	}
}
