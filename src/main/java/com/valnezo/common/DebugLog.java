/*
 * Thin static wrappers over Android's Log that write warnings and errors under one fixed tag,
 * prefixing every message with the same marker so all of the program's output can be filtered
 * together.
 */
package com.valnezo.common;

import android.util.Log;

public class DebugLog
{
protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";


public static void w(String txt)
{
	Log.w("===RRR===",	"RRR: " + txt);
}

public static void e(String txt)
{
	Log.e("===RRR===",	"RRR: " + txt);
}

/**
 * Passing the exception lets Log append its stack trace after the message.
 */
public static void e(String txt,  Exception e)
{
	Log.e("===RRR===",	"RRR: " + txt, e);
}

}
