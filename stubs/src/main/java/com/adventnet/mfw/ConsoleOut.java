// Stand-in for the outside framework's console of its command-line tools: lines go to standard output.
package com.adventnet.mfw;

public class ConsoleOut
{
	public static void println(String line)
	{
		System.out.println(line);
	}
}
