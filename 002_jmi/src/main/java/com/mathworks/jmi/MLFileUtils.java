package com.mathworks.jmi;

import com.mathworks.util.FileUtils;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MLFileUtils {

	/**
	 * Parallel to ARCHES: the architecture for EXT[i] is ARCHES[i], so both arrays must keep the
	 * same order and length.
	 */
	private static final String[] EXT = Support.allMexExtensions();
	private static final String[] ARCHES = Support.allArches();
	private static final String MEXEXT = Support.mexExtension();
	// The valid minimum version of Simulink (for getMdlDesc()). Currently set to 6
	// and can be changed as necessary for future versions of Simulink.
	public static final int SIMULINK_VALID_VERSION = 6;

	/**
	 * Real newline that replaces the two-character escape \n found in model description text.
	 */
	private static final String NEWLINE = new Character('\n').toString();

	private static final Character QUOTE = new Character('"');
	private static final String QUOTESTRING = QUOTE.toString();
	private static final String SLASH = new Character('\\').toString();
	private static final String sSeparator = System.getProperty("file.separator");
	private static ResourceBundle sRes = ResourceBundle
			.getBundle("com.mathworks.jmi.resources.RES_JMI");
	/**
	 * Sentinel meaning no known type; MacResetFileType leaves the file alone when it sees it.
	 */
	private static final String kUnknownFileType = "????";

	// ------------------------------------------------------------
	// File type facility
	// ------------------------------------------------------------

	public static boolean isMatlabRunnableFile(String fileName) {
		return (isMFile(fileName) || isPFile(fileName) || isNativeMexFile(fileName));
	}

	public static boolean isMexFile(String fileName) {
		// The first matching extension wins, so an extension that is a suffix of another must come
		// later in EXT.
		boolean checkForMex = false;
		for (int i = 0; i < EXT.length; i++) {
			if (fileName.endsWith(EXT[i])) {
				checkForMex = true;
				break;
			}
		}
		return checkForMex;
	}

	public static boolean isNativeMexFile(String fileName) {
		boolean ret = isMexFile(fileName);
		// A file counts as native only if its extension is one of the known MEX extensions and
		// also this platform's own MEX extension.
		if (ret && fileName.endsWith(MEXEXT)) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public static String getMexArch(String fileName) {
		// Empty string when no MEX extension matches.
		String arch = "";
		for (int i = 0; i < EXT.length; i++) {
			if (fileName.endsWith(EXT[i])) {
				arch = ARCHES[i];
				break;
			}
		}
		return arch;

	}

	public static boolean isMFile(String fileName) {
		// M-file names are case-insensitive only on Windows; elsewhere ".M" does not count. The
		// other type checks always ignore case.
		if (PlatformInfo.isWindows()) {
			fileName = fileName.toLowerCase();
		}
		return fileName.endsWith(".m");
	}

	public static boolean isMatFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".mat");
	}

	public static boolean isPFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".p");
	}

	/**
	 * check for mdl file
	 */
	public static boolean isMdlFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".mdl");
	}

	/**
	 * check for fig file
	 */
	public static boolean isFigFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".fig");
	}

	public static boolean isReportGenFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".rpt");
	}

	public static boolean isRtwFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".rtw");
	}

	public static boolean isTmfFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".tmf");
	}

	public static boolean isTlcFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".tlc");
	}

	public static boolean isCgtFile(String fileName) {
		fileName = fileName.toLowerCase();
		return fileName.endsWith(".cgt");
	}

	/**
	 * Returns true if a file name has one of the real-time MATLAB extensions.
	 * 
	 * @param fileName
	 *            a String containing the file name to test.
	 */
	public static boolean isRealtimeMatlabFile(String fileName) {
		return (isRtwFile(fileName) || isTmfFile(fileName) || isTlcFile(fileName) || isCgtFile(fileName));
	}

	// ------------------------------------------------------------
	// File type facility - Macintosh only
	// ------------------------------------------------------------
	private static String MacFileExtensionToFileType(String fileName) {
		// known 4-byte file type codes:
		// FIG0 = MATLAB figure file
		// MATF = MATLAB M-file
		// RPT0 = Report Generator file
		// MATW = MATLAB Data file
		// MDLS = SIMULINK Model file
		// MEX0 = MATLAB MEX Function file
		// PCod = MATLAB P-code file
		// TLC0 = Real-Time Workshop TLC file
		// PDF = PDF Document (Adobe Acrobat format)
		// HTML = HTML Document

		// Start with unknown file type
		String fileType = kUnknownFileType;
		// Now see if we know what the file type is...
		if (isFigFile(fileName))
			fileType = "FIG0";
		if (isMFile(fileName))
			fileType = "MATF";
		else if (isReportGenFile(fileName))
			fileType = "RPT0";
		else if (isMatFile(fileName))
			fileType = "MATW";
		else if (isMdlFile(fileName))
			fileType = "MDLS";
		else if (isMexFile(fileName))
			fileType = "MEX0";
		else if (isPFile(fileName))
			fileType = "PCod";
		else if (isTlcFile(fileName))
			fileType = "TLC0";
		else if (FileUtils.isPdfFile(fileName))
			fileType = "PDF ";
		else if (FileUtils.isHtmlFile(fileName))
			fileType = "HTML";

		return fileType;
	}

	public static void resetFileType(File file) {
		resetFileType(file.toString());
	}

	private static void MacResetFileType(String fileName) {
		if (PlatformInfo.isMacintosh()) {
			String fileType = MacFileExtensionToFileType(fileName);
			// Don't reset type unless we've got a match.
			if (!fileType.equals(kUnknownFileType)) {
				try {
					// Loaded by reflection so this class still loads on JVMs that lack the Apple
					// FileManager class; any failure is only printed.
					Class fileManagerClass = Class.forName("com.apple.eio.FileManager");

					// Create the parameter list and call using reflection.
					Class[] paramTypes = new Class[3];
					paramTypes[0] = String.class;
					paramTypes[1] = int.class;
					paramTypes[2] = int.class;
					Method setFileTypeMethod = fileManagerClass.getDeclaredMethod("setFileTypeAndCreator",
							paramTypes);

					Object[] params = new Object[3];
					params[0] = fileName;
					params[1] = new Integer(MacCharCodeToInt(fileType));
					// The creator code is always the MATLAB application signature, whatever the
					// file type.
					params[2] = new Integer(MacCharCodeToInt(MacMatlabAppSignature()));

					setFileTypeMethod.invoke(null, params);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	public static void resetFileType(String fileName) {
		if (PlatformInfo.isMacintosh()) {
			MacResetFileType(fileName);
		}
	}

	private static String MacMatlabAppSignature() {
		return "MATL";
	}

	private static int MacCharCodeToInt(String typeCode) {
		int result = 0;
		try {
			byte[] code = typeCode.getBytes("MacRoman");
			// Packs four bytes big-endian, e.g. "MATL" (4D 41 54 4C) gives 0x4D41544C. The code
			// must be at least four bytes long.
			result = (code[0] << 24) | (code[1] << 16) | (code[2] << 8) | code[3];
		} catch (UnsupportedEncodingException e) {
			System.out.println(e);
		}
		return result;
	}

	public static String getMdlDesc(String fileName, boolean full) {
		return getMdlDesc(fileName, full, null);
	}

	public static String getMdlDesc(String fileName, boolean full, String encoding) {
		File file = new File(fileName);

		String mdlDesc = "";
		BufferedReader br = null;
		String fileToRead = null;
		boolean descriptionFound = false;
		boolean versionChecked = false;
		int lineCount = 0;
		try {
			// An unsupported encoding falls back to the platform default reader on the same
			// stream instead of failing.
			if (encoding != null) {
				FileInputStream fis = new FileInputStream(file);
				try {
					InputStreamReader isr = new InputStreamReader(fis, encoding);
					br = new BufferedReader(isr);
				} catch (UnsupportedEncodingException e) {
					br = new BufferedReader(new InputStreamReader(fis));
				}
			}

			if (br == null) {
				FileReader fr = new FileReader(file);
				br = new BufferedReader(fr);
			}
		} catch (FileNotFoundException fnf) {
		}
		// A missing file leaves br null and the method returns "".
		if (br != null) {
			try {
				do {
					fileToRead = br.readLine();
					if (fileToRead != null && fileToRead.length() != 0) {
						lineCount++;

						// A System or Simulink.ConfigSet block ends the search, so a Description
						// must appear before the first such block.
						int[] indx = findPattern("\\A\\s*\\bSystem\\b\\s*\\{", 0, fileToRead);
						int[] config = findPattern("\\A\\s*\\bSimulink.ConfigSet\\b\\s*\\{", 0, fileToRead);

						if ((indx[0] == -1) && (config[0] == -1)) {
							/*
							 * If both the System block and the Simulink.ConfigSet block haven't been found then check the model version.
							 */
							if (!versionChecked) {
								// Only the first Version line is examined. A version below
								// SIMULINK_VALID_VERSION returns the localized old-model text
								// instead of a description.
								indx = findPattern("\\A\\s*\\bVersion\\b\\s*", 0, fileToRead);
								if (indx[0] != -1) {
									versionChecked = true;
									boolean oldModelFile = determineIfOldMdlFile(fileToRead.substring(indx[1],
											fileToRead.length()));
									if (oldModelFile) {
										descriptionFound = true;
										mdlDesc = sRes.getString("olddescription");
									}
								}
							}
						} else {
							// Found the System block or the Simulink.ConfigSet block
							descriptionFound = true;
						}

						// Look for the Description keyword. If found description depending on 'full' flag(end parameter).
						if (!descriptionFound) {
							// indx[1] is the index just past the opening quote, where the
							// description text starts.
							indx = findPattern("\\A\\s*\\bDescription\\b\\s*\"", 0, fileToRead);
							if (indx[0] != -1) {
								descriptionFound = true;

								if (full) {
									// Get the full description.
									mdlDesc = getFullMdlDesc(mdlDesc, indx[1], fileToRead, br);
								} else {
									// Get the H1 line.
									mdlDesc = getH1MdlDesc(mdlDesc, indx[1], fileToRead, br);
								}
							}
						}
					}
					// Reading stops at the end of the file or at the first empty line.
				} while (fileToRead != null && fileToRead.length() != 0 && !descriptionFound && lineCount < 1500);
				br.close();
			} catch (IOException ioe) {
				// A read error skips the close above, so the reader is closed here.
				try { br.close(); } catch (IOException e) { }
			}
		}
		// Empty when no Description is found within 1500 non-empty lines, before an empty line, or
		// before a System block.
		return mdlDesc.trim();
	}

	/*
	 * Returns true if the model version number is less than {@code SIMULINK_VALID_VERSION}.
	 */
	private static boolean determineIfOldMdlFile(String fileToRead) {
		boolean oldMdlFile = false;

		int versionNumber = getVersionNumber(fileToRead);
		if (versionNumber < SIMULINK_VALID_VERSION) {
			oldMdlFile = true;
		}

		return oldMdlFile;
	}

	/*
	 * Get Simulink version number from the text following the Version keyword; 0 if it cannot be parsed.
	 */
	private static int getVersionNumber(String fileToRead) {
		// Unparseable text gives 0, which counts as an old model.
		int versionNumber = 0;

		try {
			// create a new instance of Number Format; model files write versions like 5.1 with a
			// period, whatever the default locale
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			// parse the input string to get a Number object.
			// call intValue method on the Number object to retrieve the value.
			versionNumber = nf.parse(fileToRead).intValue();
		} catch (Exception e) {
		}

		return versionNumber;
	}

	private static String getFullMdlDesc(String mdlDesc, int startIndex, String fileToRead, BufferedReader br) {
		String tempIn, trimDesc = mdlDesc;
		trimDesc = appendMDLDescription(trimDesc, startIndex, fileToRead);

		do {
			try {
				tempIn = br.readLine();
				// Quoted continuation lines are appended without their leading quote until an
				// unquoted line is met or the total would reach 120000 characters. The unquoted
				// line is consumed from the reader.
				if (tempIn != null && tempIn.length() > 0 && tempIn.charAt(0) == QUOTE
						&& (tempIn.length() + trimDesc.length() < 120000)) {
					trimDesc = appendMDLDescription(trimDesc, 1, tempIn);
				}
			} catch (IOException ioe) {
				tempIn = null;
			}
		} while (tempIn != null && tempIn.length() > 0 && tempIn.charAt(0) == QUOTE
				&& (trimDesc.length() < 120000));

		return trimDesc;
	}

	private static String getH1MdlDesc(String mdlDesc, int indx, String fileToRead, BufferedReader br) {
		String tempIn;
		int indxNewLineChar = 1;
		boolean firstLine = true;

		// Append description lines until a "\n" sequence is found.
		do {
			// Searches for the literal two characters backslash and n, not a newline.
			indxNewLineChar = StringUtils.indexOf(fileToRead, "\\n", 1, false);
			if (indxNewLineChar != -1) {
				if (firstLine == true) {
					// The end index stops just after the backslash, and appendMDLDescription drops
					// the last character. For "Gain\nmore" only "Gain" is kept.
					mdlDesc = appendMDLDescription(mdlDesc, 0, fileToRead.substring(indx, indxNewLineChar + 1));
					firstLine = false;
				} else {
					mdlDesc = appendMDLDescription(mdlDesc, 0, fileToRead.substring(1, indxNewLineChar + 1));
				}
			} else {
				if (firstLine == true) {
					mdlDesc = appendMDLDescription(mdlDesc, 0, fileToRead
							.substring(indx, fileToRead.length()));
					firstLine = false;
				} else {
					mdlDesc = appendMDLDescription(mdlDesc, 0, fileToRead.substring(1, fileToRead
							.length()));
				}
			}
			// Another line is read only when no \n ended the H1 line. The loop stops at an
			// unquoted line or once 120 characters are collected.
			if (indxNewLineChar == -1) {
				try {
					fileToRead = br.readLine();
				} catch (IOException ioe) {
					fileToRead = null;
				}
			}
			/*
			 * Loop condition: Continue while a quoted continuation line follows, no "\n" has been found and the description is shorter than 120 characters
			 */
		} while (fileToRead != null && indxNewLineChar == -1 && fileToRead.length() > 0
				&& (fileToRead.charAt(0) == '"') && mdlDesc.length() < 120);

		return mdlDesc;
	}

	private static String appendMDLDescription(String desc, int istart, String strToAdd) {
		// An empty string or negative start leaves desc unchanged.
		if (istart >= 0 && strToAdd.length() >= 1) {
			// Escapes are replaced before the substring, so istart and the dropped final character
			// (the closing quote) refer to the unescaped text.
			strToAdd = StringUtils.replaceAllStrings(strToAdd, "\\n", NEWLINE);
			strToAdd = StringUtils.replaceAllStrings(strToAdd, "\\\"", QUOTESTRING);
			strToAdd = StringUtils.replaceAllStrings(strToAdd, "\\\\", SLASH);
			desc = desc.concat(strToAdd.substring(istart, strToAdd.length() - 1));
		}
		return desc;
	}

	/**
	 * Determines if the text contains the regular expression and returns an array with the start and end index of the pattern matched. If this method returns a -1
	 * at element zero, then it was not a match.
	 * 
	 * @param pattern
	 *            A string containing a regular expression.
	 * @param fromIndex
	 *            The index where the pattern matching should begin.
	 * @param text
	 *            The string to search.
	 * 
	 * @see java.util.regex.Pattern
	 * @see java.util.regex.Matcher
	 * @return An array.
	 */
	public static int[] findPattern(String pattern, int fromIndex, CharSequence text) {
		// {-1, -1} means no match, an invalid pattern or a bad fromIndex; otherwise end is
		// exclusive, as in Matcher.end().
		int startIndex = -1;
		int endIndex = -1;
		try {
			java.util.regex.Pattern patternToLookFor = java.util.regex.Pattern.compile(pattern);
			java.util.regex.Matcher matcher = patternToLookFor.matcher(text);

			if (matcher.find(fromIndex)) {
				startIndex = matcher.start();
				endIndex = matcher.end();
			}
		}
		catch (IndexOutOfBoundsException iob) {
			Log.printLn("Illegal starting index: " + fromIndex);
			Log.logException(iob);
		} catch (Exception e) {
			Log.logException(e);
		}
		return new int[] { startIndex, endIndex };
	}

	public static String getH1Line(File inputFile) {
		File file = inputFile;
		if (!file.exists()) {
			return "";
		}
		// See if we have localized help
		String language = Locale.getDefault().getLanguage();

		// For a folder, the H1 line comes from its Contents.m, taken from a subfolder named after
		// the locale language if one exists. Mac packages are treated as files.
		if (isFolderNotMacPackage(file)) {
			// check if we have native localized help
			if (!language.equals("en")) {
				File tmpFile = new File(file.getAbsolutePath(), language);
				if (tmpFile.exists()) {
					file = tmpFile;
				}
			}
			file = new File(file.getAbsolutePath() + (sSeparator) + "Contents.m");
			if (!file.exists()) {
				return "";
			}
		} else {
			if (file.getName().equals("Contents.m")) {
				// A Contents.m named directly yields the localized directory description, not its
				// own first comment.
				return sRes.getString("DirectoryDescription");
			} else if (!isMFile(file.getName())) {
				return "";
			}
		}

		BufferedReader br = null;
		String fileToRead = null;
		try {
			FileReader fr = new FileReader(file);
			br = new BufferedReader(fr);
		} catch (FileNotFoundException fnf) {
		}
		if (br != null) {
			try {
				do {
					fileToRead = br.readLine();
				} while (fileToRead != null && !(fileToRead.length() != 0 && // Check to see it is not a zero length line
						fileToRead.charAt(0) == '%') && // check to see that the first character is $%$ comment character
						(fileToRead != null || fileToRead.length() != 0 || fileToRead.charAt(0) != '%'));
				br.close();

				// "" when the file has no line starting with %.
				if (fileToRead == null || fileToRead.length() == 0 || fileToRead.charAt(0) != '%') {
					return "";
				}
			} catch (IOException ioe) {
				// A read error skips the close above, so the reader is closed here.
				try { br.close(); } catch (IOException e) { }
			}
		}
		// Reached with null only when the file could not be opened.
		if (fileToRead == null)
			return null;
		if (fileToRead.length() == 0)
			return fileToRead;

		String mfileLine;
		// A "%%" cell marker is stripped as a whole, not just its first %.
		if (fileToRead.startsWith("%%")) {
			mfileLine = fileToRead.substring(2, fileToRead.length());
		} else {
			mfileLine = fileToRead.substring(1, fileToRead.length());// cut off the % from the first line of the comment
		}
		return mfileLine.trim();
	}

	/** Get the description section of the m-file */
	public static String getMDesc(File inputFile) {
		File file = inputFile;
		BufferedReader br = null;
		String fileToRead = null;

		String mfileName = file.getAbsolutePath();
		if (mfileName == null)
			return null;

		try {
			FileReader fr = new FileReader(mfileName);
			br = new BufferedReader(fr);
		} catch (FileNotFoundException fnf) {
		}
		if (br != null) {
			// First find the first line of the comment.
			try {
				do {
					fileToRead = br.readLine();
				} while (fileToRead != null && !(fileToRead.length() != 0 && // Check to see it is not a zero length line
						fileToRead.charAt(0) == '%') && // check to see that the first character is $%$ comment character
						(fileToRead != null || fileToRead.length() != 0 || fileToRead.charAt(0) != '%'));

				// Collect the consecutive comment lines
				StringBuffer description = new StringBuffer();
				// Collects only the first run of consecutive % lines, each trimmed and ending in a
				// newline. With no comment the result is "".
				while (fileToRead != null && fileToRead.length() != 0 && fileToRead.charAt(0) == '%') {
					if (fileToRead.startsWith("%%")) {
						description.append(fileToRead.substring(2).trim());
					} else {
						description.append(fileToRead.substring(1).trim());
					}
					description.append("\n");

					fileToRead = br.readLine();
				}
				br.close();

				return description.toString();
			} catch (IOException ioe) {
				// A read error skips the close above, so the reader is closed here.
				try { br.close(); } catch (IOException e) { }
			}
		}
		// Reached only when the file could not be opened or reading failed.
		if (fileToRead == null)
			return null;
		if (fileToRead.length() == 0)
			return fileToRead;

		String mfileLine;
		mfileLine = fileToRead.substring(1, fileToRead.length());// cut off the % from the first line of the comment
		return mfileLine.trim();
	}

	public static boolean isFolderNotMacPackage(File file) {
		boolean ret = false;
		// null gives false.
		if (file != null) {
			if (FileUtils.isANativeMacPackage(file)) {
				ret = false;
			} else {
				ret = file.isDirectory();
			}
		}
		return ret;
	}

}
