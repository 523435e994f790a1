/*
 * Opens a text-mode feature table for a nucleotide record through NCBI's E-utilities efetch
 * service.
 */
package io.ncbi.featuretable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class NcbiFeatureLoader {

	/**
	 * The id is appended to the query as given. Connecting is limited to 5 seconds. Failures come
	 * back as IOException with the cause's message, and the caller owns and must close the
	 * returned reader.
	 */
	protected static BufferedReader open(String ncbiID) throws IOException {
		URL url;
		try {
			String urlTxt = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=nucleotide&rettype=ft&retmode=text&id="+ncbiID;
			url = new URL(urlTxt);
		} catch (MalformedURLException e) {
			throw new IOException("URL for fetching NCBI data invalid");
		}

		try {
			URLConnection urlConnect = url.openConnection();
			urlConnect.setConnectTimeout(5000);

			return new BufferedReader(new InputStreamReader(urlConnect.getInputStream()));

		} catch (MalformedURLException mue) {
			throw new IOException("Error fetching data from NCBI: "+mue.getMessage());
		} catch (IOException ioe) {
			throw new IOException("Error fetching data from NCBI: "+ioe.getMessage());
		}
	}
	
}
