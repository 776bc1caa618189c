/*
 * Loads a two-way English–Russian word map from a text file on the first lookup and answers
 * case-insensitive lookups in either direction. Both maps are static and shared, and they are
 * filled once per class load.
 */
package calculator.descriptions;

import exceptions.CalculatorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Dictionary {

	//key - english
	private static Map<String, String> en_ru = null;
	//key - russian
	private static Map<String, String> ru_en = null;

	public static final String LOCAL_FILE_NAME = "customs/localization.txt";

	/**
	 * Loads only while either map is null, from a path relative to the working directory. Each
	 * line holding "=" is split. Both sides are trimmed, lowercased, stripped of their first and
	 * last character and then of any further leading quote, so "Cost" = "x" maps cost to x. Only
	 * the first two split pieces are used, and a repeated key overwrites the earlier entry.
	 */
	static void initialization() throws CalculatorException {
		if(en_ru!=null && ru_en!=null) return;

		try(Scanner in = new Scanner(new File(LOCAL_FILE_NAME))) {
			en_ru = new HashMap<>();
			ru_en = new HashMap<>();
			while(in.hasNextLine()){
				String line = in.nextLine();
				if(!line.isEmpty() && line.contains("=")) {
					String[] phrase = line.trim().split("=");
					for(int i=0; i<2; i++){
						phrase[i] = phrase[i].trim().toLowerCase();
						phrase[i] = phrase[i].substring(1, phrase[i].length()-1);
						while(phrase[i].charAt(0)=='"'){
							phrase[i] = phrase[i].substring(1, phrase[i].length());
						}
					}
					en_ru.put(phrase[0], phrase[1]);
					ru_en.put(phrase[1], phrase[0]);
				}
			}
		} catch (FileNotFoundException e) {
			throw new CalculatorException("Error was occured while reading localization file: "+e.getMessage());
		}
	}



	/**
	 * Lowercases the query and returns null when no entry exists.
	 */
	public static String toEn(String word) throws CalculatorException{
		initialization();
		return ru_en.get(word.toLowerCase());
	}

	/**
	 * Same lookup as toEn in the English-to-Russian map; rus in CalculationResult relies on the
	 * null result for missing words.
	 */
	public static String toRu(String word) throws CalculatorException{
		initialization();
		return en_ru.get(word.toLowerCase());
	}
}
