/*
 * Starts free-form speech recognition for a result and reads the recognized text back from the
 * result intent, optionally turning spoken Japanese punctuation words into punctuation marks.
 */
package net.galnoren.android.common;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.List;

public class SpeechUtils {

	public static void startSpeechRecognition(Activity activity, int requestCode, String prompt) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		// The recognizer's answer comes back to onActivityResult with this requestCode.
		// getSpeechResult reads the data intent passed there.
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Replaces spoken Japanese punctuation words in recognized text with punctuation marks.
	 */
	public static String convertSpokenPunctuation(String text) {
		// Each word is replaced in three forms: spaced on both sides, with a trailing space and
		// with a leading space. For example, "a まる b" becomes "a。b".
		text = text.replace(" 店 ", "、");
		text = text.replace("店 ", "、");
		text = text.replace(" 店", "、");
		text = text.replace(" まる ", "。");
		text = text.replace("まる ", "。");
		text = text.replace(" まる", "。");
		text = text.replace(" 円 ", "。");
		text = text.replace("円 ", "。");
		text = text.replace(" 円", "。");
		text = text.replace(" 改行 ", "\n");
		text = text.replace("改行 ", "\n");
		text = text.replace(" 改行", "\n");
		text = text.replace(" びっくり ", "！");
		text = text.replace("びっくり ", "！");
		text = text.replace(" びっくり", "！");
		text = text.replace(" 感嘆符 ", "！");
		text = text.replace("感嘆符 ", "！");
		text = text.replace(" 感嘆符", "！");
		// This runs last, so the word patterns above can still match their spaces. Any space left
		// over becomes 、.
		text = text.replace(" ", "、");
		return text;
	}
	
	public static String getSpeechResult(Intent data, boolean convert) {
		List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// The first candidate is the recognizer's best match. The list must be non-empty.
		String spokenText = results.get(0);
		return convert ? convertSpokenPunctuation(spokenText) : spokenText;
	}
}
