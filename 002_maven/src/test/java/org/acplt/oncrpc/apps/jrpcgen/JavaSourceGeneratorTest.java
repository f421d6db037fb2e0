/*
 * Tests the source generator end to end: each test parses test.x into Java sources under a
 * temporary folder, compiles them with the system Java compiler, loads the classes through a new
 * class loader and drives them by reflection. The `nodeWire` helper builds a node's expected bytes
 * directly with the library's encoder. Each round trip decodes those bytes into a generated
 * object, checks the decoded values, and re-encodes them to the identical bytes. Generator options
 * (stream or plain codecs, beans, serializability, visitors, one class per union, enum type,
 * superclass, imports, backups) are switched per test, and each test checks how the option shows
 * in the generated classes.
 */
package org.acplt.oncrpc.apps.jrpcgen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.evdevia.xdr.XdrCodable;
import org.evdevia.xdr.XdrDecoderImpl;
import org.evdevia.xdr.XdrEncoderImpl;
import org.evdevia.xdr.XdrStreamCodable;
import org.evdevia.xdr.XdrStreamDecoderImpl;
import org.evdevia.xdr.XdrStreamEncoderImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaSourceGeneratorTest {

	/**
	 * JUnit gives each test a fresh empty folder, so every test's generated files and compiled
	 * classes start from nothing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the settings all tests share; each test adds its own options before calling `compile`.
	 */
	private JavaSourceGenerator generator(File out) {
		JavaSourceGenerator g = new JavaSourceGenerator();
		g.setVersionString("test-version");
		g.setPackageName("gen");
		g.setDestinationDir(out);
		// A relative path, so it resolves against the working directory the tests run in.
		g.setXFile(new File("src/test/resources/test.x"));
		g.setEnumType("java.lang.Integer");
		g.setNoBackups(true);
		return g;
	}

	/**
	 * Runs the generator, compiles its output with the given extra classes of package gen, and
	 * loads the result.
	 */
	private ClassLoader compile(JavaSourceGenerator g, File out, String... extraClasses) throws Exception {
		g.doParse();
		File pkg = new File(out, "gen");
		// The `(?s)` flag lets `.*` run across newlines, so the whole body after the class name is
		// dropped; `"public class Recorder implements ..."` becomes `Recorder.java`.
		for (String source : extraClasses)
			Files.write(new File(pkg, source.replaceFirst("(?s)public class (\\w+).*", "$1") + ".java").toPath(),
					("package gen;\n" + source).getBytes("UTF-8"));
		// The classpath is the jar or directory that holds `XdrCodable`, which lets the generated
		// sources compile against the XDR library.
		List<String> args = new ArrayList<String>(Arrays.asList("-d", out.getPath(), "-cp",
				new File(XdrCodable.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		for (File f : pkg.listFiles())
			if (f.getName().endsWith(".java"))
				args.add(f.getPath());
		// Null streams make the compiler use the standard streams; a result other than 0 means a
		// compile error and fails the test.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// The parent is the test's own loader, so library types such as `XdrStreamCodable` are the
		// same classes on both sides and the casts in the tests succeed.
		return new URLClassLoader(new URL[] { out.toURI().toURL() }, getClass().getClassLoader());
	}

	/**
	 * A node of test.x as the library writes it, member by member: sh takes the RED arm, shs the
	 * BLUE and the void default arm, p is present and next absent.
	 */
	private static byte[] nodeWire() throws IOException {
		XdrStreamEncoderImpl e = new XdrStreamEncoderImpl();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		e.xdrEncodeInt(os, 1);
		e.xdrEncodeInt(os, -2);
		e.xdrEncodeShort(os, (short) 3);
		e.xdrEncodeLong(os, 1L << 40);
		e.xdrEncodeByte(os, (byte) 5);
		e.xdrEncodeBoolean(os, true);
		e.xdrEncodeFloat(os, 6.5f);
		e.xdrEncodeDouble(os, 7.25);
		e.xdrEncodeIntFixedVector(os, new int[] { 8, 9 }, 2);
		e.xdrEncodeIntVector(os, new int[] { 10 });
		e.xdrEncodeString(os, "eleven");
		e.xdrEncodeOpaque(os, new byte[] { 1, 2, 3 });
		e.xdrEncodeDynamicOpaque(os, new byte[] { 4 });
		e.xdrEncodeInt(os, 2);
		e.xdrEncodeIntVector(os, new int[] { 1, 3 });
		// RED discriminant 1 followed by its arm value 12, which `getR` returns.
		e.xdrEncodeInt(os, 1);
		e.xdrEncodeInt(os, 12);
		// Two elements of `shs` follow: BLUE (3) with its fixed vector of two longs, then 9, which
		// falls to the void default arm.
		e.xdrEncodeDynamicVectorSize(os, 2);
		e.xdrEncodeInt(os, 3);
		e.xdrEncodeLongFixedVector(os, new long[] { 13, 14 }, 2);
		e.xdrEncodeInt(os, 9);
		e.xdrEncodeIntVector(os, new int[] { 15 });
		e.xdrEncodeIntFixedVector(os, new int[] { 16, 17 }, 2);
		// The first `true` marks `p` present with value 18; the final `false` marks `next` absent.
		e.xdrEncodeBoolean(os, true);
		e.xdrEncodeInt(os, 18);
		e.xdrEncodeBoolean(os, false);
		return os.toByteArray();
	}

	/**
	 * Picks the first public method with the given name and argument count; overloads with the
	 * same count are not told apart.
	 */
	private static Object invoke(Object target, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : target.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
				return m.invoke(target, args);
		throw new NoSuchMethodException(method);
	}

	@Test
	public void streamCodableClassesWithAClassPerUnionArmRoundTrip() throws Exception {
		File out = tmp.getRoot();
		JavaSourceGenerator g = generator(out);
		g.setUseXdrStream(true);
		g.setMakeBean(true);
		g.setMakeSerializable(true);
		g.setVisitorName("Visitor");
		g.setVisitorUsesReflection(true);
		ClassLoader cl = compile(g, out, "public class Recorder implements Visitor { public Object seen; public void visit(node n) { seen = n; } }");
		// Checks the generated constants class: `SIZE` is 2 and it is the only public field.
		assertEquals(2, cl.loadClass("gen.test").getField("SIZE").get(null));
		assertEquals(1, cl.loadClass("gen.test").getFields().length);
		assertEquals(3, cl.loadClass("gen.color").getField("BLUE").get(null));
		assertFalse(new File(out, "gen/PROG.java").exists());

		byte[] wire = nodeWire();
		XdrStreamCodable node = (XdrStreamCodable) cl.loadClass("gen.node").getConstructor().newInstance();
		assertTrue(node instanceof java.io.Serializable);
		node.xdrDecode(new XdrStreamDecoderImpl(), new ByteArrayInputStream(wire));
		assertEquals("eleven", invoke(node, "getStr"));
		assertEquals(true, invoke(node, "isB"));
		// With a class per union arm, decoding creates the arm's own subclass, `shape_r` for RED.
		Object sh = invoke(node, "getSh");
		assertEquals("gen.shape_r", sh.getClass().getName());
		assertEquals(12, invoke(sh, "getR"));
		Object[] shs = (Object[]) invoke(node, "getShs");
		assertEquals("gen.shape_h", shs[0].getClass().getName());
		assertEquals(3, invoke(shs[0], "getC"));
		assertEquals("gen.shape", shs[1].getClass().getName());
		assertNull(invoke(node, "getNext"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		node.xdrEncode(new XdrStreamEncoderImpl(), os);
		assertArrayEquals(wire, os.toByteArray());
		// the count of shs, after 104 bytes of members, says 2^31 - 1 elements but the stream ends there
		byte[] huge = Arrays.copyOf(wire, 108);
		huge[104] = 0x7f;
		huge[105] = huge[106] = huge[107] = (byte) 0xff;
		assertThrows(java.io.EOFException.class, () -> node.xdrDecode(new XdrStreamDecoderImpl(), new ByteArrayInputStream(huge)));

		Object recorder = cl.loadClass("gen.Recorder").getConstructor().newInstance();
		// `p` is not a node, and `Recorder` has only `visit(node)`, so the reflective visitor
		// records nothing for it.
		invoke(invoke(node, "getP"), "accept", recorder);
		assertNull(recorder.getClass().getField("seen").get(recorder));
		invoke(node, "accept", recorder);
		assertSame(node, recorder.getClass().getField("seen").get(recorder));
	}

	@Test
	public void codableClassesWithOneClassPerUnionRoundTrip() throws Exception {
		File out = tmp.getRoot();
		JavaSourceGenerator g = generator(out);
		g.setOneClassForUnions(true);
		g.setVisitorName("Visitor");
		ClassLoader cl = compile(g, out);
		byte[] wire = nodeWire();
		XdrCodable node = (XdrCodable) cl.loadClass("gen.node").getConstructor().newInstance();
		assertFalse(node instanceof java.io.Serializable);
		node.xdrDecode(new XdrDecoderImpl(new ByteArrayInputStream(wire)));
		// Without bean mode the members are public fields rather than accessors.
		Object[] shs = (Object[]) node.getClass().getField("shs").get(node);
		// With one class for the whole union, the BLUE and default elements share a class.
		assertEquals(shs[0].getClass(), shs[1].getClass());
		assertArrayEquals(new long[] { 13, 14 }, (long[]) shs[0].getClass().getField("h").get(shs[0]));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		node.xdrEncode(new XdrEncoderImpl(os));
		assertArrayEquals(wire, os.toByteArray());
		// path: n holds one point, i two
		byte[] path = { 0, 0, 0, 1, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 6 };
		XdrCodable p = (XdrCodable) cl.loadClass("gen.path").getConstructor().newInstance();
		p.xdrDecode(new XdrDecoderImpl(new ByteArrayInputStream(path)));
		assertEquals(2, ((Object[]) p.getClass().getField("i").get(p)).length);
		os = new ByteArrayOutputStream();
		p.xdrEncode(new XdrEncoderImpl(os));
		assertArrayEquals(path, os.toByteArray());

		List<Object> visited = new ArrayList<Object>();
		Object visitor = Proxy.newProxyInstance(cl, new Class<?>[] { cl.loadClass("gen.Visitor") },
				(proxy, method, args) -> {
					// Records whether the visitor method chosen by `accept` takes exactly the
					// runtime class of the visited object.
					visited.add(method.getParameterTypes()[0] == args[0].getClass());
					return null;
				});
		invoke(node, "accept", visitor);
		invoke(shs[0], "accept", visitor);
		assertEquals(Arrays.asList(true, true), visited);
	}

	@Test
	public void optionsShapeTheOutput() throws Exception {
		File out = tmp.getRoot();
		JavaSourceGenerator g = generator(out);
		g.setUseXdrStream(true);
		g.setEnumType("java.lang.Byte");
		g.setSuperClassName("Base");
		g.setAdditionalImports(Collections.singletonList("java.util.List"));
		// The first run writes the sources with backups off. The second run, inside `compile`, has
		// backups on and verbose logging, so it backs up and logs each of the 9 files it
		// overwrites.
		g.doParse();
		g.setNoBackups(false);
		List<CharSequence> logged = new ArrayList<CharSequence>();
		// `log` is static; this subclass collects the generator's info messages in place of
		// printing them.
		JavaSourceGenerator.log = new SystemStreamLog() {
			public void info(CharSequence content) {
				logged.add(content);
			}
		};
		g.setVerbose(true);
		assertFalse(new File(out, "gen/node.java.bak").exists());
		ClassLoader cl = compile(g, out, "public class Base {}");
		assertEquals(9, new File(out, "gen").listFiles((d, name) -> name.endsWith(".java.bak")).length);
		assertEquals(9, logged.size());
		String node = new String(Files.readAllBytes(new File(out, "gen/node.java").toPath()), "UTF-8");
		assertTrue(node.startsWith("/*\n * Automatically generated by test-version from test.x."));
		assertTrue(node.contains("\nimport java.util.List;\n"));
		assertEquals("gen.Base", cl.loadClass("gen.node").getSuperclass().getName());

		XdrStreamCodable red = (XdrStreamCodable) cl.loadClass("gen.shape_r").getConstructor().newInstance();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		red.xdrEncode(new XdrStreamEncoderImpl(false), os);
		// Under this encoder a byte discriminant takes one byte and `r`'s default 0 takes four,
		// which gives five bytes.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, os.toByteArray());
		// The static `xdrNew` on the union base reads the discriminant and returns the matching
		// arm subclass.
		Object decoded = cl.loadClass("gen.shape").getMethod("xdrNew", org.evdevia.xdr.XdrStreamDecoder.class,
				java.io.InputStream.class).invoke(null, new XdrStreamDecoderImpl(false), new ByteArrayInputStream(os.toByteArray()));
		assertEquals(red.getClass(), decoded.getClass());
		assertEquals((byte) 1, decoded.getClass().getField("c").get(decoded));
	}
}
