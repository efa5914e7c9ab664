// Stand-in for the host program: a console loader that starts a step and feeds it commands.
// args[0] is the step's class. Each line of standard input (trimmed; blank lines and lines
// starting with # are skipped) is one of:
//   NAME=VALUE          sets data item NAME
//   ?NAME               prints NAME=value
//   EVENT SENDER ID     calls onFrmEvent(SENDER, ID, no data) and prints the result
//   anything else       a step parameter: process(line) and prints LINE -> rc
package com.protopas.steploader;

import com.protopas.CCDataDictionaryFW.CCDataDictionaryFW;
import com.protopas.util.CCTrcErrEx;
import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StepLoader {

	public static void main(String[] args) throws Exception {
		CCTrcErrEx trc = new CCTrcErrEx();
		IStepFramework framework = () -> trc;
		AbstractStep<?> step = (AbstractStep<?>) Class.forName(args[0]).getConstructor(IStepFramework.class).newInstance(framework);
		CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			try {
				if (line.startsWith("?")) {
					PCHAR value = new PCHAR(9000);
					dataDictionary.GetDataItem(new PCHAR(line.substring(1)), value, new ULONG(0));
					System.out.println(line.substring(1) + "=" + value);
				} else if (line.contains("=")) {
					int at = line.indexOf('=');
					dataDictionary.SetDataItem(line.substring(0, at), line.substring(at + 1));
				} else if (line.startsWith("EVENT ")) {
					String[] words = line.split("\\s+");
					int rc = ((IStepEvent<?>) step).onFrmEvent(words[1], Integer.parseInt(words[2]), new byte[0]);
					System.out.println(line + " -> " + rc);
				} else {
					System.out.println(line + " -> " + step.process(line));
				}
			} catch (Exception e) {
				System.out.println(line + " -> " + e.getClass().getName() + ": " + e.getMessage());
			}
		}
	}
}
