/**
 * Applies a shader fix to each file named on the command line, choosing the fix from the type that
 * readFile reports and an optional leading flag; each fix saves its file.
 */
public class Main {

	public static void main(String[] args) {

		ShaderH3DFixer fixer = new ShaderH3DFixer();

		String behaviour = "";
		int actualFile;
		int firstFile = 0;
		int type;

		// A first argument starting with "-" is the behaviour; the files follow it.
		if (args.length > 0 && args[0].startsWith("-"))
			behaviour = args[firstFile++];

		for (actualFile = firstFile; actualFile < args.length; actualFile++) {
			// Processing stops at the first argument that is not a file, cannot be read or names
			// no known shader model.
			if ((type = fixer.readFile(args[actualFile])) == ShaderH3DFixer.NOT_A_FILE) {
				System.out.println("Parameter is not an existing file");
				return;
			}

			// A model 2 shader is only converted here; its fixes need a second run, when readFile
			// reports VS_3 or PS_3.
			if (type == ShaderH3DFixer.VS_2)
				fixer.toVs3();
			if (type == ShaderH3DFixer.PS_2)
				fixer.toPs3();
			// Files reported as ALREADY_FIXED match no branch and are left unchanged.
			if (type == ShaderH3DFixer.VS_3) {
				if (behaviour.equals("")) {
					fixer.fixVS();
				} else if (behaviour.equals("-hud")) {
					fixer.fixVSHud();
				} else if (behaviour.equals("-screenTransform")) {
					fixer.fixVSScreenTransform();
				}
			} else if (type == ShaderH3DFixer.PS_3) {
				// With a flag set, pixel shaders are not changed.
				if (behaviour.equals("")) {
					fixer.fixPS();
				}
			}
		}
		System.out.println("Terminated");
	}
}
