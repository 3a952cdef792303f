/*
 * Tests Main end to end: sample shader texts are copied from the test resources into a temporary
 * directory, Main.main rewrites them, and the tests check the new text. The run helper swaps the
 * sample name in the argument list for the copy's path, calls Main, checks that no .tmp file is
 * left and returns the result. Since copy reuses a file already in the directory, calling run
 * twice on one sample feeds Main its own output, which several tests use to check a second pass.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Runs Main on copies of the sample shaders and checks the rewritten text
 */
class MainTest {

	/**
	 * JUnit fills this with a new temporary directory for each test, so one test's rewritten
	 * samples never reach another.
	 */
	@TempDir
	Path dir;

	private Path copy(String sample) throws IOException {
		Path file = dir.resolve(sample);
		// An existing copy is kept, so a repeated run works on the already rewritten file rather
		// than a fresh sample.
		if (!Files.exists(file))
			Files.copy(getClass().getResourceAsStream("/" + sample), file);
		return file;
	}

	private String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/*
	 * Run Main with the given arguments, the last one a sample, and return that file's new text
	 */
	private String run(String... args) throws IOException {
		Path file = copy(args[args.length - 1]);
		// The caller's argument array is changed in place, so Main sees the temp path while any
		// options before it stay as given.
		args[args.length - 1] = file.toString();
		Main.main(args);
		// Main must leave no file named after the sample plus .tmp in the directory.
		assertFalse(Files.exists(dir.resolve(file.getFileName() + ".tmp")));
		return read(file);
	}

	/*
	 * The lines must stand one after the other in the text, indentation aside
	 */
	private void assertBlock(String text, String... lines) {
		List<String> all = new ArrayList<String>();
		// Trimming drops indentation and any trailing carriage return, so "\tmov o0, r0\r"
		// compares equal to "mov o0, r0".
		for (String line : text.split("\n"))
			all.add(line.trim());
		// indexOfSubList needs the expected lines as one unbroken run; an expected "" matches a
		// blank line, and the whole text is the failure message.
		assertTrue(Collections.indexOfSubList(all, Arrays.asList(lines)) != -1, text);
	}

	@Test
	void generalVertexFix() throws IOException {
		String text = run("vs_general.txt");
		assertBlock(text, "mov o0, r0", "mov r12, r0");
		assertBlock(text, "texldl r11, c253.z, s0", "if_ne r12.w, c253.w", "add r11.y, r12.w, -r11.y",
				"mul r11.x, r11.x, r11.y", "add r12.x, r12.x, r11.x", "endif", "mov o2, r12", "",
				"// approximately 7 instruction slots used");
	}

	@Test
	void screenTransform() throws IOException {
		String text = run("vs_screen.txt");
		assertBlock(text, "dcl_texcoord8 o10.x");
		assertBlock(text, "mul o10.x, c4.x, v0.x", "mul r0.x, c4.x, v0.x");
		assertBlock(text, "mov r12.xyw, r0", "mov r12.z, v0.z");
		assertBlock(text, "texldl r11, c253.z, s0", "add r11.y, r12.w, -r11.y", "mul r11.x, r11.x, r11.y",
				"mul r11.x, r11.x, c253.x", "add r12.x, r12.x, r11.x", "mov o0, r12");
	}

	@Test
	void reflections() throws IOException {
		String text = run("vs_refl.txt");
		assertBlock(text, "dp4 r0.w, v0, c3", "mov r10.w, r0.w");
		assertBlock(text, "mov r12.xy, r1", "texldl r11, c253.z, s0", "add r11.y, r10.w, -r11.y",
				"mul r11.x, r11.x, r11.y", "mul r11.x, r11.x, c253.x", "add r12.x, r12.x, r11.x",
				"mov o1.xy, r12.xy");
	}

	@Test
	void hudFoundInText() throws IOException {
		String text = run("vs_hud.txt");
		assertBlock(text, "vs_3_0", "def c253, 0.5, 0, 0.0625, 1", "dcl_2d s0", "dcl_position v0");
		assertFalse(text.contains("texldl"));
	}

	@Test
	void optionsForceTheirFix() throws IOException {
		// The -hud option makes the general sample come out with the same header as vs_hud.txt and
		// no texldl fix.
		String text = run("-hud", "vs_general.txt");
		assertBlock(text, "vs_3_0", "def c253, 0.5, 0, 0.0625, 1", "dcl_2d s0", "dcl_position v0");
		assertFalse(text.contains("texldl"));

		String forced = run("-screenTransform", "vs_screen.txt");
		// Deleting the rewritten copy makes the next run copy the sample afresh, so the forced
		// result is compared with the one found without the option.
		Files.delete(dir.resolve("vs_screen.txt"));
		assertEquals(run("vs_screen.txt"), forced);

		/* A pixel shader gets no fix under an option, and no temp file is left beside it */
		assertEquals(read(copy("ps_shadow.txt")), run("-hud", "ps_shadow.txt"));
	}

	@Test
	void screenToWorld() throws IOException {
		String text = run("ps_world.txt");
		assertBlock(text, "dcl_texcoord8 v9.x", "dcl_texcoord v0");
		assertBlock(text, "mul r0, v9.x, c0", "mad r0, v1.y, c1, r0");
		assertFalse(text.contains("s13"));
	}

	@Test
	void screenToShadowMatrix() throws IOException {
		String text = run("ps_shadow.txt");
		assertBlock(text, "ps_3_0", "def c200, 0.5, 0, 0.0625, 0", "dcl_2d s13");
		assertBlock(text, "mul r0, r1.y, c1", "texldl r16, c200.z, s13", "add r16.y, r2.w, -r16.y",
				"mul r16.x, r16.x, r16.y", "add r1.x, r1.x, -r16.x", "mad r0, r1.x, c0, r0");
	}

	/**
	 * Here the constant comes first in the mul and mad, yet the same insertion is expected as for
	 * ps_shadow.txt, with the operand order kept.
	 */
	@Test
	void shadowRegisterSearchTriesAllRegistersFirst() throws IOException {
		String text = run("ps_shadow2.txt");
		assertBlock(text, "mul r0, c5, r1.y", "texldl r16, c200.z, s13", "add r16.y, r2.w, -r16.y",
				"mul r16.x, r16.x, r16.y", "add r1.x, r1.x, -r16.x", "mad r0, c4, r1.x, r0");
	}

	@Test
	void bothPixelFixesSavedOnce() throws IOException {
		String text = run("ps_both.txt");
		assertBlock(text, "ps_3_0", "def c200, 0.5, 0, 0.0625, 0", "dcl_2d s13", "dcl_texcoord8 v9.x",
				"dcl_texcoord v0");
		// The inserted header lines must appear once, in one run, even though both pixel fixes
		// apply.
		assertBlock(text, "texldl r16, c200.z, s13", "add r16.y, r2.w, -r16.y", "mul r16.x, r16.x, r16.y",
				"add r1.x, r1.x, -r16.x", "mad r0, r1.x, c0, r0");
		assertBlock(text, "mul r4, v9.x, c4");
	}

	@Test
	void vs2ConvertedThenFixed() throws IOException {
		String text = run("vs2.txt");
		assertFalse(text.contains("vs_2"));
		assertBlock(text, "vs_3_0");
		assertBlock(text, "dcl_color v2", "dcl_position o0", "dcl_texcoord1 o1", "dcl_texcoord o2",
				"dcl_color o3", "dcl_fog o4", "dp4 r0.x, v0, c0");
		assertBlock(text, "mov o0, r0", "mov o1, r0", "mov o2.xy, v1", "mov o3, v2", "sincos r1.xy, v1.x",
				"mov o4, r1.x");

		// The second run works on the converted file, so only now is the vertex fix expected.
		text = run("vs2.txt");
		assertBlock(text, "mov o0, r0", "mov r12, r0");
		assertBlock(text, "endif", "mov o1, r12");
	}

	@Test
	void ps2ConvertedThenFixed() throws IOException {
		String text = run("ps2.txt");
		assertFalse(text.contains("ps_2"));
		assertBlock(text, "ps_3_0", "dcl_color v0", "dcl_texcoord v1.xy", "dcl_texcoord1 v2", "dcl_2d s0",
				"texld r0, v1, s0", "mul r1, v2.x, c0", "mad r1, v2.y, c1, r1", "mad r0, r0, v0, r1",
				"mov oC0, r0");

		// As for vs2.txt, the first pass only converts to ps_3_0 and this pass applies the fix.
		text = run("ps2.txt");
		assertBlock(text, "ps_3_0", "dcl_texcoord8 v9.x");
		assertBlock(text, "mul r1, v9.x, c0");
	}

	@Test
	void secondRunLeavesFixedFileAlone() throws IOException {
		for (String sample : new String[] { "vs_general.txt", "vs_hud.txt", "ps_shadow.txt",
				"ps_world.txt" }) {
			String fixed = run(sample);
			// A second pass over an already fixed sample must leave the text unchanged.
			assertEquals(fixed, run(sample));
		}
	}

	@Test
	void notAFileStopsTheRun() throws IOException {
		Path file = copy("vs_general.txt");
		String before = read(file);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so the error message can be checked; the finally block
		// restores it even if Main throws.
		System.setOut(new PrintStream(printed));
		try {
			Main.main(new String[] { dir.resolve("missing.txt").toString(), file.toString() });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Parameter is not an existing file"));
		// The valid file after the missing one stays untouched, so the run stops at the first bad
		// parameter.
		assertEquals(before, read(file));
	}
}
