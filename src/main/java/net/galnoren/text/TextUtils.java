package net.galnoren.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextUtils ~文字列操作補助~
 */
public final class TextUtils {

  // 文字列判定系
  /**
   * 文字列の空判定。
   * 
   * 文字列が空文字の場合、null または "null" の場合にtrueを返す
   * 
   * @param str
   * @return 空判定
   */
  public static boolean isEmpty(String str) {
    if (str == null) {
      return true;
    }
    if (str.length() == 0) {
      return true;
    }
    // The four-character text "null" also counts as empty.
    if ("null".equals(str)) {
      return true;
    }
    return false;
  }

  /**
   * 文字列の非空判定。 isEmpty() の逆。
   * 
   * 文字列が空文字でない場合、null, "null" でない場合にtrueを返す
   * 
   * @param str
   * @return 非空判定
   */
  public static boolean isNotEmpty(String str) {
    return !isEmpty(str);
  }

  // 数値系

  /**
   * 日本のロケールにおける数値の文字列フォーマット。
   * 
   * 4桁以上において、3桁ごとにカンマを表示するフォーマット。
   * 
   * @param obj
   * @return 数値のフォーマット後の文字列
   */
  public static String formatNumberJapan(Object obj) {
    DecimalFormatSymbols localeJapan = new DecimalFormatSymbols(Locale.JAPAN);
    // Non-Number arguments make DecimalFormat throw IllegalArgumentException. There are no
    // decimals and rounding is half-even, so 1234.5 gives "1,234".
    return new DecimalFormat("#,###", localeJapan).format(obj);
  }

  /**
   * 数値の文字列フォーマット。
   * 
   * デフォルトロケールで、4桁以上において、3桁ごとに区切り文字を表示するフォーマット。
   * 
   * @see java.text.DecimalFormat
   * @param obj
   * @return 数値のフォーマット後の文字列
   */
  public static String formatNumber(Object obj) {
    // The grouping separator follows the default locale, so it is "." rather than "," in some
    // locales.
    return new DecimalFormat("#,###").format(obj);
  }

  // 連結系

  /**
   * 指定された文字列を、指定されたセパレータで連結する。
   * 
   * セパレータが null の場合、要素の間のセパレータは挿入されない。
   * 
   * @param array
   * @param separator
   * @return 連結された文字列
   */
  public static String joinWithSeparator(String[] array, String separator) {
    StringBuffer sb = new StringBuffer();

    for (String item : array) {
      // A separator of null, "" or "null" inserts nothing. A separator is added only once the
      // buffer has content, so {"", "a"} with "," gives "a".
      if (!isEmpty(separator)) {
        if (0 < sb.length()) {
          sb.append(separator);
        }
      }
      sb.append(item);
    }
    return sb.toString();
  }

  /**
   * 指定された文字列を連結する。
   * 
   * 要素の間には何も挿入されない。
   * 
   * @param array
   * @return 連結された文字列
   */
  public static String joinStrings(String[] array) {
    return joinWithSeparator(array, null);
  }

  /**
   * 指定されたlong配列を、指定されたセパレータで連結する。
   * 
   * セパレータが null の場合、要素の間のセパレータは挿入されない。
   * 
   * @param array
   * @param separator
   * @return 連結された文字列
   */
  public static String joinLongs(long[] array, String separator) {
    String[] strings = new String[array.length];
    for (int i = 0; i < array.length; i++) {
      strings[i] = String.valueOf(array[i]);
    }
    return joinWithSeparator(strings, separator);
  }

  /**
   * 指定されたオブジェクトを、指定されたセパレータで連結する。
   * このメソッドでは、各要素内に含まれるセパレータ文字の処理は行われない。
   * セパレータが null の場合、要素の間のセパレータは挿入されない。
   * 
   * @param array
   * @param separator
   * @return 連結された文字列
   */
  public static String joinObjects(List<?> array, String separator) {
    List<String> strings = new ArrayList<String>();
    for (Object obj : array) {
      strings.add(toStringOrEmpty(obj));
    }
    // Null elements become "" and, like other empty items, get no separator before them at the
    // start.
    return joinWithSeparator(strings.toArray(new String[] {}), separator);
  }

  // 分割系

  /**
   * 指定された文字列を、指定されたセパレータで分割する。
   * 
   * @see java.lang.String
   * @param str
   * @param split
   * @return 分割された long[]
   */
  public static long[] splitToLongs(String str, String split) {
    String[] strArray = new String[] {};
    if (!isEmpty(str)) {
      // The separator is a regular expression, and trailing empty parts are dropped. "1,,2" with
      // "," throws NumberFormatException.
      strArray = str.split(split);
    }

    long[] results = new long[strArray.length];
    for (int i = 0; i < strArray.length; i++) {
      results[i] = Long.parseLong(strArray[i]);
    }
    return results;
  }

  // HTML系

  /**
   * HTMLタグを除去する。
   * 
   * テキストの一部としてタグを処理したい場合には向いていない。
   * 
   * @see java.util.regex.Pattern
   * @see java.util.regex.Matcher
   * @param html
   * @return タグを除去した文字列
   */
  public static String stripTags(String html) {
    // The reluctant match ends at the first ">", and "." does not cross line breaks, so a tag
    // spanning lines is kept.
    Pattern p = Pattern.compile("<.*?>"); // html tag pattern
    Matcher m = p.matcher(html); // get a matcher object
    return m.replaceAll("");
  }

  /**
   * HTMLのエスケープ処理をする。
   * 
   * 改行は &lt;br /&gt; に変換する。
   * 
   * @param text
   *            入力
   * @return エスケープされたテキスト
   */
  public static String escapeHtml(String text) {
    // 全ての改行コードを\nに統一
    text = normalizeNewlines(text);
    // エスケープ
    text = text.replace("&", "&amp;");
    // "&" has already become "&amp;" above, so the "&" in the entities added here stays as is.
    text = text.replace("<", "&lt;");
    text = text.replace(">", "&gt;");
    // \nを<br />に変換
    text = text.replace("\n", "<br />");
    // 連続スペースを &nbsp; に変換
    text = text.replace("  ", " &nbsp;");
    // Double spaces are replaced left to right without overlap: four spaces become " &nbsp;
    // &nbsp;".
    return text;
  }

  /**
   * HTMLのエスケープ処理を逆にする。
   * 
   * &lt;br /&gt; は改行に変換し、その他のタグは除去する。
   * 
   * @param text
   *            入力
   * @return エスケープを戻したテキスト
   */
  public static String unescapeHtml(String text) {
    // <br />を\nに変換
    text = text.replace("<br />", "\n");
    // タグをすべて除去
    text = stripTags(text);
    // エスケープを逆に
    text = text.replace("&lt;", "<");
    text = text.replace("&gt;", ">");
    text = text.replace("&nbsp;", " ");
    // "&amp;" is decoded last so "&amp;lt;" becomes "&lt;" and not "<". Tags are stripped before
    // decoding, so "&lt;b&gt;" survives as "<b>".
    text = text.replace("&amp;", "&");
    return text;
  }

  /**
   * 文字列に含まれているURLをリンク化する。
   * 
   * @see java.util.regex.Pattern
   * @see java.util.regex.Matcher
   * @param text
   * @return HTMLのリンク形式に補正した文字列
   */
  public static String linkifyUrls(String text) {
    // Group 1 is the scheme and group 2 the rest, so $1$2 is the whole match. "&" and ";" are in
    // the class, so an entity right after a URL is taken into it.
    String regexFormat = "(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)";
    String replacement = "<a href=\"$1$2\">$1$2</a>";
    return text.replaceAll(regexFormat, replacement);
  }

  /**
   * HTMLエスケープした上で、URLをリンク化する。
   * 
   * @param text
   *            入力
   */
  public static String toLinkedHtml(String text) {
    // Escaping comes first so the anchor tags added by linkifyUrls are not escaped themselves.
    return linkifyUrls(escapeHtml(text));
  }

  // ---------------- 正規表現 --------------------------------------------

  /**
   * upper が lower を含んでいるかどうかを調べる。 大文字小文字は区別しない。
   * 
   * @param upper
   * @param lower
   * @return upperがlowerを含んでいるかどうか
   */
  public static Boolean containsIgnoreCase(String upper, String lower) {
    return upper.toLowerCase(Locale.getDefault()).contains(
        lower.toLowerCase(Locale.getDefault()));
  }

  /**
   * 文字列が指定された正規表現パターンに適合するかどうけ判定する。
   * 
   * @param input
   *            入力
   * @param patternStr
   *            パターンメッセージ
   * @param flags
   * @return テキストが指定されたパターンに適合すればtrue
   */
  public static boolean matchesPattern(String input, String patternStr,
      int flags) {
    Pattern p = Pattern.compile(patternStr, flags);
    return p.matcher(input).matches();
  }

  /**
   * 文字列内に指定された正規表現パターンが含まれているかどうけ判定する。
   * 
   * @param text
   *            入力
   * @param patternStr
   *            パターンメッセージ
   * @param flags
   * @return テキストが指定されたパターンを含めばtrue
   */
  public static boolean findPattern(String text, String patternStr, int flags) {
    Pattern p = Pattern.compile(patternStr, flags);
    return p.matcher(text).find();
  }

  /**
   * 文字列から指定された正規表現パターンに合致した文字列をすべて検索して返す。
   * 
   * @param text
   *            入力
   * @param patternStr
   *            パターンメッセージ
   * @return 合致した文字列のリスト, 無ければ空リスト
   */
  public static List<String> findAllMatches(String text, String patternStr,
      int flags) {
    List<String> matches = new ArrayList<String>();
    Pattern p = Pattern.compile(patternStr, flags);
    Matcher m = p.matcher(text);
    while (m.find()) {
      matches.add(m.group(0));
    }
    return matches;
  }

  /**
   * 文字列からハッシュタグを検索して返す。
   * 
   * @param text
   * @return ハッシュタグのリスト
   */
  public static List<String> findHashtags(String text) {
    return findAllMatches(text, "(#|＃)[^\\s　|｜/／・]+",
        Pattern.CASE_INSENSITIVE);
  }

  /**
   * 文字列がテキスト上で占有する文字数を計算する。
   * 
   * URLは1件につき urlLength 文字として数える。
   * 
   * @param text
   * @param urlLength
   * @return テキスト上で占有する文字数
   */
  public static int visibleLength(String text, int urlLength) {
    // urls
    String regexFormat = "(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)";
    int urlRmLength = 0;
    Pattern p = Pattern.compile(regexFormat);
    Matcher m = p.matcher(text);
    while (m.find()) {
      // Each URL counts as urlLength: a 25-character URL with urlLength 20 takes 5 off the total,
      // and a shorter URL adds to it.
      urlRmLength += m.group(0).length() - urlLength;
    }
    // length
    return CodePointUtils.displayWidth(text) - urlRmLength;
  }

  // --------------------------- システムユーティリティ -------------------------------

  /**
   * オブジェクトの文字列化とnull値の回避。
   * 
   * @param obj
   *            入力
   * @return Object#toString() の返す文字列値。nullの場合defaultStrを返す
   */
  public static String toStringOrDefault(Object obj, String defaultStr) {
    if (null == obj) {
      return defaultStr;
    }
    return obj.toString();
  }

  /**
   * オブジェクトの文字列化とnull値の回避。
   * 
   * @see #toStringOrDefault(Object, String)
   * @param obj
   *            入力
   * @return Object#toString() の返す文字列値。nullの場合空文字を返す
   */
  public static String toStringOrEmpty(Object obj) {
    return toStringOrDefault(obj, "");
  }

  /**
   * 指定文字列をn回繰り返した文字列を返す
   * 
   * @param s
   *            入力文字列
   * @param n
   *            繰返し回数
   * @return 繰り返し文字列
   */
  public static String repeat(String s, int n) {
    StringBuilder sb = new StringBuilder();
    // An n of zero or less gives "".
    for (int i = 0; i < n; i++) {
      sb.append(s);
    }
    return sb.toString();
  }

  /**
   * 文字列を指定された長さに切り詰め、末尾に省略記号を付ける。
   * 
   * @param str
   *            入力文字列、nullの場合は空文字を返す
   * @param maxLength
   *            最大長
   * @param ellipsis
   *            省略記号、nullの場合は "..."。最大長以上の長さなら付けない
   * @return 切り詰めた文字列
   */
  public static String truncate(String str, int maxLength, String ellipsis) {
    if (str == null) {
      return "";
    }
    if (ellipsis == null) {
      ellipsis = "...";
    }
    // If the ellipsis would fill the whole limit, the text is cut without one.
    if (maxLength <= ellipsis.length()) {
      ellipsis = "";
    }
    if (maxLength < str.length()) {
      // The result is exactly maxLength long: "abcdefgh" with 5 and null gives "ab...". A negative
      // maxLength makes substring throw.
      return str.substring(0, maxLength - ellipsis.length()) + ellipsis;
    }
    return str;
  }

  /**
   * 入力ストリームをUTF-8として行単位で読み込む。読み込み後、ストリームは閉じられる。
   * 
   * @param input
   *            入力ストリーム
   * @return InputStreamから読み込んだ行のリスト
   */
  public static List<String> readLines(InputStream input) {
    InputStreamReader isr = null;
    BufferedReader reader = null;
    List<String> list = new ArrayList<String>();
    try {
      try {
        isr = new InputStreamReader(input, "UTF-8");
        reader = new BufferedReader(isr);
        String line;
        while ((line = reader.readLine()) != null) {
          list.add(line);
        }
      } catch (Exception e) {
        // Every failure, including an unsupported encoding, surfaces unchecked. The finally block
        // below still closes the reader, the wrapper and the stream.
        throw new RuntimeException(e);
      }
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // ignore exception
        }
      }
      if (isr != null) {
        try {
          isr.close();
        } catch (IOException e) {
          // ignore exception
        }
      }
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          // ignore exception
        }
      }
    }

    return list;
  }

  /**
   * テキストストリームをStringに変換する。
   * 
   * @param input
   *            入力ストリーム
   * @return テキスト
   */
  public static String readText(InputStream input) {
    List<String> list = readLines(input);

    // 行単位エントリリストを単一文字列に連結する
    StringBuffer buf = new StringBuffer();
    for (String line : list) {
      // Every line gets "\n", including the last. CR LF input comes back as LF, and an empty
      // stream gives "".
      buf.append(line).append("\n");
    }
    return buf.toString();
  }

  // ------------------------- リファクタリング関連 ----------------------

  /**
   * コンテンツ両サイドの、指定された位置（前後）の不必要な空白文字を削除する。
   * 
   * @param str
   *            対象文字列
   * @param trimLeft
   *            先頭の空白文字を除去する場合、true
   * @param trimRight
   *            後尾の空白文字を除去する場合、true
   * @return TrimLeft, TrimRight, TrimLeft and TrimRightを配分して処理した文字列
   */
  public static String trimSides(String str, boolean trimLeft,
      boolean trimRight) {
    if (trimLeft) {
      str = str.replaceAll("^(\\s+)(.*)", "$2");
    }
    if (trimRight) {
      str = str.replaceAll("(.*?)(\\s+)$", "$1");
    }
    return str;
  }

  /**
   * 末尾の改行と空白文字を削除する。
   * 
   * @param str
   * @return String.trim(): 末尾のみ削除された文字列
   */
  public static String trimTrailing(String str) {
    return trimSides(str, false, true);
  }

  /**
   * テキストの途中から空行を削除したくないけど split() は使いたい場合は こちらを使う。
   * 
   * @param value
   * @param regex
   * @return 文字列要素を配列化したもの, isEmpty(value)だとnew String[0]
   */
  public static String[] splitKeepEmpty(String value, String regex) {
    if (isEmpty(value)) {
      return new String[] {};
    }

    // A limit of -1 keeps trailing empty parts: "a,,b," with "," gives {"a", "", "b", ""}.
    return value.split(regex, -1);
  }

  /**
   * 1. splitKeepEmpty() + 2. 配列の各要素の前後に挿入文字挿入 + 3. joinStrings()
   * 
   * @param str
   * @param regex
   * @param prefix
   * @param suffix
   * @return 指定文字列を変換後、連結した文字列
   */
  public static String wrapAndJoin(String str, String regex, String prefix,
      String suffix) {
    return joinStrings(splitAndWrap(str, regex, prefix, suffix));
  }

  public static String[] splitAndWrap(String str, String regex, String prefix,
      String suffix) {
    String[] strArray = splitKeepEmpty(str, regex);
    for (int i = 0; i < strArray.length; i++) {
      // Empty or "null" parts stay unwrapped, so blank lines remain blank.
      if (!isEmpty(strArray[i])) {
        strArray[i] = toStringOrEmpty(prefix) + strArray[i]
            + toStringOrEmpty(suffix);
      }
    }
    return strArray;
  }

  public static boolean equalsNullSafe(String s1, String s2) {
    // This also covers both being null.
    if (s1 == s2) {
      return true;
    }
    if (s1 == null) {
      return false;
    }
    if (s2 == null) {
      return false;
    }
    return s1.equals(s2);
  }

  public static String escapeDollar(String str) {
    // Both "$" and backslashes are escaped, so the text is inserted literally in Matcher replacements.
    return Matcher.quoteReplacement(str);
  }

  public static String replaceAllWith(Matcher m, String replacement) {
    return m.replaceAll(escapeDollar(replacement));
  }

  public static String replaceFirstWith(Matcher m, String replacement) {
    return m.replaceFirst(escapeDollar(replacement));
  }

  /**
   * 空文字を無視して文字列を追加する。
   */
  public static void addIfNotEmpty(List<String> list, String str) {
    if (isEmpty(str)) {
      return;
    }
    list.add(str);
  }

  /**
   * Konami Command判定。
   * 
   * (·)矢印、漢字、ひらがな、全角英字による入力を u/d/l/r/b/a に変換する。
   * (·)空白文字を削除
   * (·)大文字小文字無視
   * 
   */
  public static boolean isKonamiCommand(String command) {
    // "～" must become "ー" before "びー" and "えー" are mapped. Whitespace is removed only after
    // mapping, so "う え" is not read as "u". Upper-casing makes "uuddlrlrba" match too.
    return command
        .replaceAll("～", "ー")
        .replaceAll("↑|上|うえ", "u")
        .replaceAll("↓|下|した", "d").replaceAll("←|左|ひだり", "l")
        .replaceAll("→|右|みぎ", "r").replaceAll("びー|ビー|Ｂ|ｂ", "b")
        .replaceAll("えー|エー|Ａ|ａ", "a").replaceAll("\\s", "")
        .toUpperCase(Locale.ENGLISH).matches(".*UUDDLRLRBA.*");
  }

  /**
   * 半角英数記号・半角カナ・改行以外の文字が有るかどうかを判定する。
   * 
   * @param src
   * @return テキスト内に該当文字が含まれていた場合、true
   */
  public static boolean containsInvalidChars(String src) {
    // The class allows space through "~", half-width "｡" through "ﾟ", CR and LF. A tab counts as
    // invalid.
    return findPattern(src, "[^ -~｡-ﾟ\r\n]+", 0);
  }

  /**
   * コンテンツ末尾の空白文字（全角空白を含む）を削除する。
   */
  public static String trimTrailingWhitespace(String src) {
    if (isEmpty(src)) {
      return src;
    }
    // "\s" matches only ASCII whitespace by default, so the full-width space is listed explicitly.
    return src.replaceAll("[\\s　]+$", "");
  }

  /**
   * 改行コード（\r\n, \r, \n）を指定された文字列に置換する。
   * 
   * @param src
   * @param newline
   * @return 改行を置換した文字列
   */
  public static String replaceNewlines(String src, String newline) {
    // "\r\n" must be handled first, or it would become two newlines. For example, "a\r\nb" becomes
    // "a\nb".
    return src.replace("\r\n", "\n").replace("\r", "\n").replace("\n", newline);
  }

  /**
   * 改行コードを\nに統一する。
   * 
   * @param src
   * @return 改行コードを\nに統一した文字列
   */
  public static String normalizeNewlines(String src) {
    return replaceNewlines(src, "\n");
  }

  /**
   * 改行コードを統一した上で、改行毎に分割する。
   * 
   * @param content
   * @return 改行毎に分割された文字列の配列, isEmpty(content)だとnew String[0]
   */
  public static String[] splitLines(String content) {
    if (isEmpty(content))
      return new String[] {};
    String normalizedStr = normalizeNewlines(content);
    // Without a limit, trailing empty lines are dropped: "a\n\n" gives {"a"}.
    return normalizedStr.split("\n");
  }

  /**
   * 改行区切りのテキストを縦書きに変換する。
   * 
   * 先頭が@で始まる場合、最初の行（1行のみなら最初の空白まで）は変換せずに先頭に残す。
   * 長音「ー」と縦線「｜」は入れ替える。
   * 
   * @param content
   *            変換対象
   * @param reverse
   *            先頭の ".\n" を除去し、結果が空白で始まる場合は先頭に ".\n" を付与する
   * @return 縦書きに変換した文字列
   */
  public static String alignVerticalText(final String content,
      boolean reverse) {

    // 空文字対応
    if (isEmpty(content)) {
      return "";
    }

    String result = content;
    // 先頭の ".\n" を除去
    if (reverse && content.startsWith(".\n")) {
      result = content.substring(2);
    }

    // The marker splits the header line from the body, so text containing this marker itself is
    // cut at that point as well.
    String br = "<<<>>>"; // 分割文字用
    String space = " "; // 半角スペース

    // 行頭に@があったときの処理
    if (result.startsWith("@")) {
      // 一行だけ？
      if (result.indexOf("\n") < 0) {
        // A single-line "@" text with no ASCII space is returned as is. Otherwise its first space
        // becomes the header break.
        if (result.indexOf(space) < 0) { // そもそも空白もない
          return result;
        }
        // 最初のスペースを改行に変換
        result = result.replaceFirst("([\\S\\s　]+?) ", "$1\n");
      }
      // 最初の改行を分割文字に置換
      result = result.replaceFirst("([\\S\\s　]+?)\n", "$1" + br);
    } else {
      // @文字がなければ、先頭に分割文字を入れる
      result = br + result;
    }

    // 全角文字などを含む場合は全角スペースで埋める
    String space2 = space;
    // Any character outside ASCII, half-width kana, CR and LF switches padding to full-width
    // spaces so columns stay aligned.
    if (containsInvalidChars(result)) {
      space2 = "　";
    }

    // 最後まで分割しとく
    String[] resultArr = result.split(br, -1);

    // 本文を行毎に分割
    String[] vMap = splitLines(resultArr[1]);

    // 各行をそれまでの最長行の長さまでパディング
    int vMaxLength = 0;
    // Each line is padded only to the longest line before it. For "ab", "abcd", "a" the third
    // becomes "a" plus three spaces, while "ab" stays short and ends its columns early.
    for (int i = 0; i < vMap.length; i++) {
      int length = vMap[i].length();
      for (int d = length; d < vMaxLength; d++) {
        vMap[i] += space2;
      }
      if (vMaxLength < length) {
        vMaxLength = length;
      }
    }

    String[] transList = new String[vMaxLength];

    // 行と列を入れ替え、最終行から順に並べる
    for (int x = 0; x < vMaxLength; x++) {
      StringBuilder sb = new StringBuilder();
      int r = vMap.length;
      // Rows run from the last line up to the first, so the first line ends up rightmost; the loop
      // stops at the first line above that is too short for column x.
      for (int y = r - 1; 0 <= y && x + 1 <= vMap[y].length(); y--) {
        sb.append(vMap[y].charAt(x));
      }
      transList[x] = trimTrailingWhitespace(sb.toString());
    }

    result = joinWithSeparator(transList, "\n");
    // 長音と縦線を入れ替える
    result = result.replaceAll("ー", "%CHOUON%");
    result = result.replaceAll("｜", "ー");
    result = result.replaceAll("%CHOUON%", "｜");

    // 分割合成して戻す
    if (!isEmpty(resultArr[0])) {
      result = resultArr[0] + "\n" + result;
    }

    // This prefix is the counterpart of the ".\n" removed above, so output that starts with a
    // space round-trips through reverse mode.
    if (reverse && (result.startsWith(" ") || result.startsWith("　"))) {
      result = ".\n" + result;
    }
    return result;
  }

  /**
   * 最初の区切り文字で前後に分割して配列で返す。
   * 
   * @param str
   * @param delimiter
   * @return 文字列を分割した配列(長さ必ず2)、isEmpty(str)や区切り文字が無い場合はnew String[]{"",""}
   */
  public static String[] splitOnce(String str, char delimiter) {

    // "k=v" gives {"k", "v"}, "=v" gives {"", "v"} and "k=" gives {"k", ""}. Without the
    // delimiter, str is not returned in either part.
    String[] results = new String[] { "", "" };

    if (isEmpty(str)) {
      return results;
    }

    int i = str.indexOf(delimiter);

    if (-1 == i) {
      return results;
    }

    String part;

    if (i > 0) {
      part = str.substring(0, i);
      results[0] = part;
    }

    i++;

    if (i < str.length()) {
      part = str.substring(i);
      results[1] = part;
    }

    return results;
  }

  public static boolean isEqual(String s1, String s2) {
    return equalsNullSafe(s1, s2);
  }

  public static boolean isNullOrEmpty(String str) {
    return isEmpty(str);
  }

  /**
   * Text that isEmpty counts as empty (null, "" or "null") gives "", other text is returned as is.
   */
  public static String normalize(String str) {
    return isEmpty(str) ? "" : str;
  }

  public static String formatJapanese(Object obj) {
    return formatNumberJapan(obj);
  }

  public static String formatDefault(Object obj) {
    return formatNumber(obj);
  }

  public static String toSafeString(Object obj) {
    return toStringOrEmpty(obj);
  }

  public static String abbreviate(String str, int maxLength, String ellipsis) {
    return truncate(str, maxLength, ellipsis);
  }
}
