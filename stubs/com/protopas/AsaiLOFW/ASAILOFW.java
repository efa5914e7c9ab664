// Stand-in for outside code: the LO server's framework. The server's data is a properties file,
// stubs/servers.properties unless the system property stubs.servers names another, read at each call.
package com.protopas.AsaiLOFW;

import com.google.gson.JsonObject;
import com.protopas.CCDataDictionaryFW.CCDataDictionaryFW;
import com.protopas.util.PCHAR;
import com.protopas.util.ULONG;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ASAILOFW {

	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	/**
	 * The data of the servers that stubs/ replaces; the cash-advance framework's stand-in reads
	 * its host settings here too.
	 */
	public static Properties ServerData() {
		Properties data = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(System.getProperty("stubs.servers", "stubs/servers.properties")))) {
			data.load(reader);
		} catch (IOException e) {
			System.err.println("ASAILOFW: no server data: " + e);
		}
		return data;
	}

	/**
	 * Stores {"Result":{"ParameterValue":"<value>"}} in ASAILOFW_BOSERVERPARAMETERS.
	 */
	public int GetBOServerParameters(String name) {
		return StoreResult("ASAILOFW_BOSERVERPARAMETERS", name, "ParameterValue");
	}

	/**
	 * Stores {"Result":{"<name>":"<value>"}} in ASAILOFW_KIOSKPARAMETERS.
	 */
	public int GetKioskParameters(String name) {
		return StoreResult("ASAILOFW_KIOSKPARAMETERS", name, name);
	}

	/**
	 * The posting is the text in ASAILOFW_POSTDATA.
	 */
	public int PostTransaction(String data) {
		PCHAR posting = new PCHAR(9000);
		dataDictionary.GetDataItem(new PCHAR("ASAILOFW_POSTDATA"), posting, new ULONG(0));
		System.out.println("LO POSTING " + posting);
		return 0;
	}

	private int StoreResult(String item, String name, String key) {
		JsonObject result = new JsonObject();
		String value = ServerData().getProperty(name);
		if (value != null)
			result.addProperty(key, value);
		JsonObject answer = new JsonObject();
		answer.add("Result", result);
		return dataDictionary.SetDataItem(item, answer.toString());
	}
}
