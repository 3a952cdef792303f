import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Fix vertex and pixel shader assembly files
 */
public class ShaderH3DFixer {

	public static final int NOT_A_FILE = 0;
	public static final int VS_2 = 1;
	public static final int PS_2 = 2;
	public static final int VS_3 = 3;
	public static final int PS_3 = 4;
	public static final int ALREADY_FIXED = 5;

	private File shaderFile;
	private File tempFile;
	private StringBuffer shaderCode;
	private PrintWriter pw;
	/**
	 * Scratch index shared by every search and overwritten by each one.
	 */
	private int cPos;

	/*
	 * Read the shader text file
	 */
	public int readFile(String file) {
		try {
			shaderFile = new File(file);
			if (!shaderFile.isFile())
				return NOT_A_FILE;
			tempFile = new File(shaderFile.getAbsolutePath() + ".tmp");

			BufferedReader br = new BufferedReader(new FileReader(file));

			shaderCode = new StringBuffer();

			String line = null;
			while ((line = br.readLine()) != null) {
				shaderCode.append(line + "\n");
			}

			br.close();

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return NOT_A_FILE;

		} catch (IOException ex) {
			ex.printStackTrace();
			return NOT_A_FILE;
		}

		// Every fix leaves a marker ("def c253" from the vertex fixes, "def c200" and
		// "dcl_texcoord8 v9.x" from the two pixel fixes), so a second run on the same file stops
		// here. A temp file left by an earlier run is removed.
		if (shaderCode.indexOf("texldl r11") != -1 || shaderCode.indexOf("def c253") != -1
				|| shaderCode.indexOf("def c200") != -1
				|| shaderCode.indexOf("dcl_texcoord8 v9.x") != -1) { // Already fixed
			tempFile.delete();
			return ALREADY_FIXED;
		}

		// The first tag found anywhere in the text wins, so a vs_2 tag outranks a vs_3 one.
		if (shaderCode.indexOf("vs_2") != -1)
			return VS_2;
		else if (shaderCode.indexOf("ps_2") != -1)
			return PS_2;
		else if (shaderCode.indexOf("vs_3") != -1)
			return VS_3;
		else if (shaderCode.indexOf("ps_3") != -1)
			return PS_3;

		return NOT_A_FILE;
	}

	/*
	 * Write modified shaderCode into tempFile and substitue the orginal file
	 * with it
	 */
	private void saveFile() {
		try {
			pw = new PrintWriter(new FileWriter(tempFile));
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}
		// println adds one more line ending after the text, which already ends in "\n".
		pw.println(shaderCode.toString());
		pw.close();

		// The original is deleted before renameTo, which can fail onto an existing file on some
		// platforms. If deletion fails, the .tmp file stays beside the original.
		if (!shaderFile.delete()) {
			System.out.println("Could not delete file");
			return;
		}
		if (!tempFile.renameTo(shaderFile)) {
			System.out.println("Could not rename file");
		}
	}

	/*
	 * Convert vs_2 into vs_3
	 */
	public void toVs3() {
		cPos = shaderCode.indexOf("vs_2");
		shaderCode.replace(cPos, shaderCode.indexOf("\n", cPos), "vs_3_0");

		/* Number the old output registers from o0 in order of first use and rename every use */
		Map<String, String> outputs = new HashMap<String, String>();
		String declarations = "";
		Matcher m = Pattern.compile("\\bo(Pos|D[01]|T[0-7]|Fog|Pts)\\b").matcher(shaderCode);
		m.region(cPos, shaderCode.length());
		StringBuffer code = new StringBuffer();
		while (m.find()) {
			String reg = m.group(1);
			if (!outputs.containsKey(reg)) {
				outputs.put(reg, "o" + outputs.size());
				declarations += "dcl_" + (reg.equals("Pos") ? "position"
						: reg.equals("Fog") ? "fog" : reg.equals("Pts") ? "psize"
						: (reg.charAt(0) == 'D' ? "color" : "texcoord")
								+ (reg.charAt(1) == '0' ? "" : reg.substring(1)))
						+ " " + outputs.get(reg) + "\n";
			}
			m.appendReplacement(code, outputs.get(reg));
		}
		m.appendTail(code);
		shaderCode = code;

		/* Declare them after the last dcl_ line, indented like it */
		if ((cPos = shaderCode.lastIndexOf("dcl_")) == -1)
			cPos = shaderCode.indexOf("vs_3_0");
		String indent = shaderCode.substring(shaderCode.lastIndexOf("\n", cPos) + 1, cPos);
		shaderCode.insert(shaderCode.indexOf("\n", cPos) + 1,
				declarations.replace("dcl_", indent + "dcl_"));

		removeSincosConstants();
		saveFile();
	}

	/*
	 * Convert ps_2 into ps_3
	 */
	public void toPs3() {
		cPos = shaderCode.indexOf("ps_2");
		shaderCode.replace(cPos, shaderCode.indexOf("\n", cPos), "ps_3_0");

		/*
		 * Give each input declaration the next v register from v0 and rename the uses in the
		 * same pass, so that no renamed register is renamed again
		 */
		Map<String, String> inputs = new HashMap<String, String>();
		Matcher m = Pattern.compile("(dcl )?\\b([tv])(\\d)\\b").matcher(shaderCode);
		m.region(cPos, shaderCode.length());
		StringBuffer code = new StringBuffer();
		while (m.find()) {
			String reg = m.group(2) + m.group(3);
			if (m.group(1) != null) {
				inputs.put(reg, "v" + inputs.size());
				m.appendReplacement(code, (m.group(2).equals("t") ? "dcl_texcoord" : "dcl_color")
						+ (m.group(3).equals("0") ? "" : m.group(3)) + " " + inputs.get(reg));
			} else if (inputs.containsKey(reg)) {
				m.appendReplacement(code, inputs.get(reg));
			}
		}
		m.appendTail(code);
		shaderCode = code;

		removeSincosConstants();
		saveFile();
	}

	/*
	 * Drop the two constant registers that sincos needs in model 2 and model 3 refuses
	 */
	private void removeSincosConstants() {
		shaderCode = new StringBuffer(shaderCode.toString().replaceAll(
				"(sincos\\S* [^,\n]*,[^,\n]*),[^\n]*", "$1"));
	}

	/*
	 * Fix a general vs_3
	 */
	public void fixVS() {
		// Checked in this order and the first match wins. "hud" matches anywhere in the text,
		// including inside longer names.
		if ((cPos = shaderCode.indexOf("screenTransform")) != -1) {
			fixVSScreenTransform();
		} else if ((cPos = shaderCode.indexOf("hud")) != -1) {
			fixVSHud();
		} else if ((cPos = shaderCode.indexOf("ReflectionViewMatrix")) != -1) {
			fixVSReflections();
		} else {

			/* Add dummy values to register c253 */
			if ((cPos = shaderCode.indexOf("vs_3_0")) != -1)
				shaderCode.insert(cPos + 9,
						"def c253, 0, 0, 0.0625, 1\n  ");

			/* Add texture to llight map */
			if ((cPos = shaderCode.indexOf("dcl_")) != -1)
				shaderCode.insert(cPos - 2, "dcl_2d s0\n  ");

			/* Find out position register */
			String outPos = "";
			if ((cPos = shaderCode.indexOf("dcl_position o")) != -1) {
				// "dcl_position o0\n..." yields "o0".
				outPos = shaderCode.substring(cPos).split(" ")[1].split("\n")[0];
				System.out.println("outPos = " + outPos);
			}

			/* Find out which temporary register holds the position value */
			String tempReg = "";
			String outTex = ""; // Position register of the modified temporary
								// register
			if ((cPos = shaderCode.indexOf("mov " + outPos + ", r")) != -1
					|| (cPos = shaderCode.indexOf("mov " + outPos
							+ ".xyw, r")) != -1) {
				// From "mov o0, r3\n" the third word is "r3".
				tempReg = shaderCode.substring(cPos).split(" ")[2]
						.split("\n")[0];
				System.out.println("tempReg = " + tempReg);

				/* String processing */
				String cmd = "";
				String cmd2 = "";
				// Scans o0 to o10 for another output copied from the same temporary. The last
				// match wins, and the position register itself is skipped.
				for (int regnum = 0; regnum <= 10; regnum++) {
					cmd = String.format("mov o%d, " + tempReg, regnum);
					cmd2 = String.format("mov o%d.xyw, " + tempReg, regnum);
					if (((cPos = shaderCode.indexOf(cmd)) != -1 || (cPos = shaderCode
							.indexOf(cmd2)) != -1)
							&& !outPos.equals("o" + regnum)) {
						outTex = shaderCode.substring(cPos).split(" ")[1];
						// Drops the trailing comma, so "o1," becomes "o1".
						outTex = outTex.substring(0, outTex.length() - 1);
						System.out.println("outTex = " + outTex);
					}
				}
			}

			/* Change first modifying of the position register */
			if (!outTex.equals("")) {
				// The first "o1," is its first write. Renaming it r12 lets the appended code
				// adjust r12 before the final mov back to o1.
				if ((cPos = shaderCode.indexOf(outTex + ",")) != -1)
					shaderCode.replace(cPos, cPos + outTex.length(), "r12");

				/* Add the fix before the end */
				if ((cPos = shaderCode.lastIndexOf("\n//")) != -1)
					shaderCode
							.insert(cPos,
									" texldl r11, c253.z, s0\n if_ne r12.w, c253.w\n add r11.y, r12.w, -r11.y\n mul r11.x, r11.x, r11.y\n add r12.x, r12.x, r11.x\n endif\n mov "
											+ outTex + ", r12\n");
			}

			saveFile();
		}
	}

	/*
	 * Fix vertex shaders that use reflections
	 */
	public void fixVSReflections() {
		String reflVMVec = null;
		String projw = null;
		String dReg = null;

		addDeclarations();

		/* Find Proj vector and increment register number by 3 */
		if ((cPos = shaderCode.indexOf("Proj ")) != -1) {
			if ((cPos = (projw = shaderCode.substring(cPos).split("\n")[0])
					.indexOf("c")) != -1) {
				projw = projw.trim().split("c")[1].split(" ")[0];
				// "Proj" has no "c", so index 1 is the register, and "c4" becomes "c7", three rows
				// further on.
				projw = "c" + (Integer.parseInt(projw) + 3);
			}
		}

		/* Find ReflectionViewMatrix0 row vector */
		if ((cPos = shaderCode.indexOf("ReflectionViewMatrix0 ")) != -1) {
			if ((cPos = (reflVMVec = shaderCode.substring(cPos).split("\n")[0])
					.indexOf("c")) != -1) {
				// The name holds one "c", so index 2 is the register: "ReflectionViewMatrix0 c12
				// 4" splits into "Refle", "tionViewMatrix0 ", "12 4", giving "c12".
				reflVMVec = "c"
						+ reflVMVec.trim().split("c")[2].split(" ")[0];
			}
		}

		/* Find computation of the projected W */
		String line = "";
		int i = 0;
		while (line != null) {
			line = shaderCode.toString().split("\n")[i].trim();
			if (line.indexOf(", " + projw) != -1) {
				// Assumes a dp4 with a two-character destination: "dp4 r3.w, v0, c7" gives "r3".
				dReg = line.substring("dp4 ".length(),
						"dp4 o".length() + 1);
				break;
			}
			i++;
		}

		/* Save the computed W */
		cPos = shaderCode.indexOf(line);
		// Either way r10.w ends up holding W for the appended block. Replacing "oX" with "r13"
		// lengthens the line by one, so the next line starts at +2 instead of +1.
		if (dReg.charAt(0) != 'o') {
			shaderCode.insert(cPos + line.length() + 1, "   mov r10.w, " + dReg
					+ ".w\n");
		} else {
			/* If the result is contained in an output register */
			shaderCode.replace(cPos + "dp4 ".length(), cPos + "dp4 oX".length(), "r13");
			shaderCode.insert(cPos + line.length() + 2, "   mov " + dReg + ", r13\n   mov r10.w, r13.w\n");
		}

		/* Find out position register */
		cPos = -1;
		int regNum = 0;
		while (cPos == -1 && regNum < 11) {
			cPos = shaderCode.lastIndexOf(String.format(".x, r%d, %s",
					regNum++, reflVMVec));
		}
		// The two characters before ".x, rN, cM" are the destination, for example "r5".
		String tempRegister = shaderCode.substring(cPos - 2, cPos);

		cPos = shaderCode.indexOf(".xy, " + tempRegister);
		// The first ".xy" write from that register names the output, for example "o1". It is
		// renamed r12 and copied back at the end.
		String outRegister = shaderCode.substring(cPos - 2, cPos);

		/* Change first modifying of the position register */
		shaderCode.replace(cPos - 2, cPos, "r12");

		/* Save the frame buffer position of the vertex */
		if ((cPos = shaderCode.lastIndexOf("\n//")) != -1)
			shaderCode
					.insert(cPos,
							" texldl r11, c253.z, s0\n add r11.y, r10.w, -r11.y\n mul r11.x, r11.x, r11.y\n mul r11.x, r11.x, c253.x\n add r12.x, r12.x, r11.x\n mov "
									+ outRegister + ".xy, r12.xy\n");

		saveFile();
	}

	/*
	 * Fix a general ps_3
	 */
	public void fixPS() {
		// The two checks are not exclusive, so a shader naming both gets both fixes, and the
		// file is saved once after them.
		if ((cPos = shaderCode.indexOf("screenToWorld")) != -1) {
			fixPSScreenToWorld();
		}
		if ((cPos = shaderCode.indexOf("ScreenToShadowMatrix")) != -1) {
			fixPSScreenToShadowMatrix();
		}
		saveFile();
	}

	/*
	 * Fix pixel shaders that use screenToWorld
	 */
	private void fixPSScreenToWorld() {
		String vector = "";
		String toFix = "";

		/* Find screenToWorld Vector */
		if ((cPos = shaderCode.indexOf("screenToWorld ")) != -1) {
			if ((cPos = (vector = shaderCode.substring(cPos).split("\n")[0])
					.indexOf("c")) != -1) {
				vector = "c"
						+ vector.trim().split("c")[2].split(" ")[0];
			}
		}

		/*
		 * Define texture coordinate register, keeping the first dcl_ line indented for the
		 * ScreenToShadowMatrix fix that may follow
		 */
		if ((cPos = shaderCode.indexOf("dcl_")) != -1)
			shaderCode.insert(cPos, "dcl_texcoord8 v9.x\n  ");

		/* Fix coordinates computation; they become read from a vertex register */
		int num = 0;
		while (num < 9) {
			// Tries v0 to v8 and rewrites only the first match to v9.x. That input is the
			// texcoord8 declared above, which links by semantic to the texcoord8 o10.x output
			// written in fixVSScreenTransform.
			toFix = String.format("v%d.x, " + vector, num++);
			if ((cPos = shaderCode.indexOf(toFix)) != -1) {
				shaderCode.replace(cPos, cPos + toFix.length(), "v9.x, "
						+ vector);
				break;
			}
		}
	}

	/*
	 * Fix pixel shaders that use ScreenToShadowMatrix
	 */
	private void fixPSScreenToShadowMatrix() {
		String vector = "";
		String sampler = "";
		String dReg = "";
		String tempRegister = "";

		/* Find ScreenToShadowMatrix Vector */
		if ((cPos = shaderCode.indexOf("ScreenToShadowMatrix ")) != -1) {
			if ((cPos = (vector = shaderCode.substring(cPos).split("\n")[0])
					.indexOf("c")) != -1) {
				vector = "c"
						+ vector.trim().split("c")[2].split(" ")[0];
			}
		}
		System.out.println("vector = " + vector);

		/* Add dummy values to register c200 and load a texture */
		if ((cPos = shaderCode.indexOf("dcl_")) != -1)
			shaderCode.insert(cPos - 2,
					"def c200, 0.5, 0, 0.0625, 0\n  dcl_2d s13\n  ");

		/* Find name of texture sampler for the shadow map and depth buffer */
		if ((cPos = shaderCode.indexOf("SceneColorTexture ")) != -1) {
			if ((cPos = (sampler = shaderCode.substring(cPos).split("\n")[0])
					.indexOf("s")) != -1) {
				// "SceneColorTexture s2 1" has no lowercase "s" before the register, so index 1
				// gives "s2".
				sampler = "s"
						+ sampler.trim().split("s")[1].split(" ")[0];
			}
		}
		System.out.println("sampler = " + sampler);

		/* Find out which register contains depth buffer */
		if ((cPos = shaderCode.indexOf(", " + sampler)) != -1) {
			System.out.println("prova: "
					+ shaderCode.substring(cPos - 12, cPos - 4));
			// With "texld r2, r1, s2", cPos is at ", s2". Characters 0 to 8 give "texld r2", so
			// the depth register is "r2".
			dReg = shaderCode.substring(cPos - 12, cPos - 4)
					.split(",")[0].split(" ")[1];
		}
		System.out.println("depth = " + dReg);

		/* Fix shadow map lookup */

		boolean found = false;
		int regNum = 0;
		// Tries "cM, r0." to "cM, r15." first; a plain ", cM" use is taken only when none matched.
		while (regNum < 16 && !found) {
			System.out.println("Searching: "
					+ String.format("%s, r%d.", vector, regNum));
			if ((cPos = shaderCode.indexOf(String.format("%s, r%d.", vector,
					regNum++))) != -1) {
				tempRegister = shaderCode.substring(cPos + vector.length() + 2,
						cPos + vector.length() + 8).split(",")[0];
				found = true;
			}
		}
		if (!found && (cPos = shaderCode.indexOf(", " + vector)) != -1) {
			System.out.println("found: , " + vector);
			tempRegister = shaderCode.substring(
					cPos - 6, cPos).split(" ")[1];
			cPos -= tempRegister.length();
		}
		System.out.println("tempRegister = " + tempRegister);

		/* Add code to correctly calculate screenToShadowMatrix shifts */
		shaderCode
				.insert(cPos - 10,
						"texldl r16, c200.z, s13\n  add r16.y, "
								+ dReg
								+ ".w, -r16.y\n  mul r16.x, r16.x, r16.y\n  add "
								+ tempRegister
								+ ", "
								+ tempRegister + ", -r16.x\n  ");
	}

	/*
	 * Fix vertex shaders that process HUDs
	 */
	public void fixVSHud() {
		addDeclarations();
		saveFile();
	}

	/*
	 * Fix vertex shaders that use screenTransform
	 */
	public void fixVSScreenTransform() {
		String scrTrVec = null;
		int regNum;

		addDeclarations();

		/* Find screenTransform Vector */
		if ((cPos = shaderCode.indexOf("screenTransform ")) != -1) {
			if ((cPos = (scrTrVec = shaderCode.substring(cPos).split("\n")[0])
					.indexOf("c")) != -1) {
				scrTrVec = "c"
						+ scrTrVec.trim().split("c")[2].split(" ")[0];
			}
		}

		/* Find out which register contains screenTransform's result */
		cPos = -1;
		regNum = 0;
		while (cPos == -1 && regNum < 11) {
			cPos = shaderCode.lastIndexOf(String.format("r%d.x, %s", regNum++,
					scrTrVec));
		}

		// The loop increments past the matching number, so this steps back to it.
		regNum--;
		if ((cPos = shaderCode.indexOf(".xyw, r" + regNum)) != -1) {

			String outRegister = shaderCode.substring(cPos - 2, cPos);

			/* Change first modifying of the position register */
			shaderCode.replace(cPos - 2, cPos, "r12");
			// The first ".z" write to the same output is renamed as well.
			cPos = shaderCode.indexOf(outRegister + ".z");
			shaderCode.replace(cPos, cPos + 2, "r12");

			/* Declare new vertex register */
			if ((cPos = shaderCode.lastIndexOf("dcl_position")) != -1)
				shaderCode.insert(cPos - 2, "dcl_texcoord8 o10.x\n  ");

			/* Store screenTransform's result in new register */
			String sendToPS = "";
			if ((cPos = shaderCode.lastIndexOf(".x, " + scrTrVec)) != -1) {
				// The x computation is duplicated so the temporary keeps its value while one copy
				// writes o10.x.
				sendToPS = shaderCode.substring(cPos - 6).split("\n")[0];
				shaderCode.insert(cPos - 8, sendToPS
						+ "\n  ");
				shaderCode.replace(cPos - 4, cPos, "o10.x");
			}

			/* Save final position value */
			if ((cPos = shaderCode.lastIndexOf("\n//")) != -1)
				shaderCode
						.insert(cPos,
								" texldl r11, c253.z, s0\n add r11.y, r12.w, -r11.y\n mul r11.x, r11.x, r11.y\n mul r11.x, r11.x, c253.x\n add r12.x, r12.x, r11.x\n mov "
										+ outRegister + ", r12\n");
		}

		saveFile();
	}

	/*
	 * Add dummy values to register c253 and load a texture
	 */
	private void addDeclarations() {
		int cPos;
		// +9 lands three characters past "vs_3_0", which skips that line's ending and the
		// two-space indent the inserted text reproduces.
		if ((cPos = shaderCode.indexOf("vs_3_0")) != -1)
			shaderCode.insert(cPos + 9,
					"def c253, 0.5, 0, 0.0625, 1\n  ");
		// -2 steps back over the two spaces before the first dcl_, and the trailing "\n  "
		// restores that indent for the original line.
		if ((cPos = shaderCode.indexOf("dcl_")) != -1)
			shaderCode.insert(cPos - 2, "dcl_2d s0\n  ");
	}
}
