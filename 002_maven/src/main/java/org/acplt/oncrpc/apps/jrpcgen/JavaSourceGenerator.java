/*
 * Turns the definitions of an XDR language file into Java source text and writes each one as a
 * file. doParse runs jrpcgen's parser with a table that records definitions as they are stored,
 * then walks them in that order. Constants gather into one interface named after the file, enums
 * become classes of primitive constants, and structs, unions and typedefs become classes whose
 * xdrEncode and xdrDecode bodies come from encode and decode for each declaration. The setters
 * configure the generator before doParse reads them. constantsName and codableClasses are rebuilt
 * on each run and read while sources are built. Every file goes through write, which keeps a
 * backup of any file it replaces.
 */
package org.acplt.oncrpc.apps.jrpcgen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.plugin.logging.Log;

/**
 * Writes one Java source file per definition of an XDR/RPC language file: the constants, enums,
 * structs, unions and typedefs become classes that encode and decode themselves through the
 * org.evdevia.xdr library. The file is read by jrpcgen's parser; this class lives in jrpcgen's
 * package to reach the parser's package-private scanner.
 */
public class JavaSourceGenerator {

    /**
     * Where verbose output goes; the mojo sets it before the first run.
     */
    public static Log log;

    /**
     * Goes into the header comment of every written file.
     */
    private String versionString;
    /**
     * Null writes into destinationDir itself. A non-empty name adds a package line and a folder
     * level per dotted part.
     */
    private String packageName;
    /**
     * When set, fields are private with get or is and set accessors, and arm constructors preset
     * the discriminant through its setter.
     */
    private boolean makeBean;
    private boolean makeSerializable;
    /**
     * Non-null adds an accept method to every codable class and writes an interface of this name
     * after all classes.
     */
    private String visitorName;
    /**
     * accept then looks up visit by the object's runtime class, and the written interface declares
     * no methods.
     */
    private boolean visitorUsesReflection;
    /**
     * Extended by root classes only. A union's arm classes extend their union instead.
     */
    private String superClassName;
    private File destinationDir;
    private boolean verbose;
    private boolean noBackups;
    private File xFile;
    /**
     * Chooses between one class with a switch per union and a base class with one subclass per
     * non-void arm.
     */
    private boolean oneClassForUnions;
    /**
     * Switches every signature, import and call to the XdrStream coders, which take the stream as
     * an extra argument.
     */
    private boolean useXdrStream;
    /**
     * Read by enumPrimitive. Any value other than Short or Byte gives int.
     */
    private String enumType;
    /**
     * Each entry becomes one import line in every written file.
     */
    private List<String> additionalImports = Collections.emptyList();

    // the interface that holds the constants, named after the .x file
    private String constantsName;
    // every struct, union and typedef class written, for the visitor interface
    private final List<String> codableClasses = new ArrayList<String>();

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMakeBean(boolean makeBean) {
        this.makeBean = makeBean;
    }

    public void setMakeSerializable(boolean makeSerializable) {
        this.makeSerializable = makeSerializable;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public void setVisitorUsesReflection(boolean visitorUsesReflection) {
        this.visitorUsesReflection = visitorUsesReflection;
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    public void setDestinationDir(File destinationDir) {
        this.destinationDir = destinationDir;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setNoBackups(boolean noBackups) {
        this.noBackups = noBackups;
    }

    public void setXFile(File xFile) {
        this.xFile = xFile;
    }

    public void setOneClassForUnions(boolean oneClassForUnions) {
        this.oneClassForUnions = oneClassForUnions;
    }

    public void setUseXdrStream(boolean useXdrStream) {
        this.useXdrStream = useXdrStream;
    }

    /**
     * One of java.lang.Integer, java.lang.Short or java.lang.Byte.
     */
    public void setEnumType(String enumType) {
        this.enumType = enumType;
    }

    public void setAdditionalImports(List<String> additionalImports) {
        this.additionalImports = additionalImports;
    }

    /**
     * Parses the .x file and writes the sources; a syntax error ends it with an exception.
     */
    public void doParse() throws FileNotFoundException, Exception {
        // Filled by the table below while the parser runs, then walked once the parse has
        // finished.
        final List<Object> definitions = new ArrayList<Object>();
        // reset drops what an earlier run left in jrpcgen's static tables; debug is the caller's
        boolean debug = jrpcgen.debug;
        jrpcgen.reset();
        jrpcgen.debug = debug;
        // the table has no iteration, so the definitions are recorded in file order as stored
        jrpcgen.globalIdentifiers = new jrpcgen.GlobalIdentifierTable() {
            // Every call appends, so the list follows the order of stores, not the set of distinct
            // keys.
            public Object put(Object key, Object value) {
                definitions.add(value);
                return super.put(key, value);
            }
        };
        // The file is closed even when the parser throws on a syntax error.
        InputStream in = new FileInputStream(xFile);
        try {
            new JrpcgenParser(new JrpcgenScanner(in)).parse();
        } finally {
            in.close();
        }
        // Drops only the last extension: "rpc.types.x" gives "rpc.types", and a name without a dot
        // stays whole.
        constantsName = xFile.getName().replaceFirst("\\.[^.]*$", "");
        // Clears the list so a second doParse on the same generator does not list the earlier
        // run's classes in its visitor.
        codableClasses.clear();
        // Computed after the parse, since the parser fills programInfos.
        Set<String> rpcIdentifiers = rpcIdentifiers();
        StringBuilder constants = new StringBuilder();
        for (Object definition : definitions) {
            if (definition instanceof JrpcgenConst) {
                JrpcgenConst c = (JrpcgenConst) definition;
                // enum members go into their enum's class
                if (c.enclosure == null && !rpcIdentifiers.contains(c.identifier))
                    constants.append("\tpublic static final int ").append(c.identifier).append(" = ")
                            .append(reference(c.value)).append(";\n");
            } else if (definition instanceof JrpcgenEnum) {
                dumpEnum((JrpcgenEnum) definition);
            } else if (definition instanceof JrpcgenStruct) {
                dumpStruct(((JrpcgenStruct) definition).identifier, ((JrpcgenStruct) definition).elements);
            } else if (definition instanceof JrpcgenUnion) {
                dumpUnion((JrpcgenUnion) definition);
            } else if (definition instanceof JrpcgenDeclaration) {
                // Example: typedef int counts<> becomes class counts with an int[] field named
                // value. A declaration whose identifier equals its type is skipped.
                JrpcgenDeclaration d = (JrpcgenDeclaration) definition;
                // a typedef's class holds the declaration in one field named value
                if (!d.identifier.equals(d.type))
                    dumpStruct(d.identifier, Collections.singletonList(new JrpcgenDeclaration("value", d.type, d.kind, d.size)));
            }
        }
        // Written only when at least one top-level constant remains, so a file with none produces
        // no interface.
        if (constants.length() > 0)
            write(constantsName, header(false) + "public interface " + constantsName + " {\n\n" + constants + "\n}\n");
        // Runs after the loop because every codable call has added its class to codableClasses by
        // then.
        if (visitorName != null) {
            StringBuilder visits = new StringBuilder();
            if (!visitorUsesReflection)
                for (String c : codableClasses)
                    visits.append("\tvoid visit(").append(c).append(" c);\n\n");
            write(visitorName, header(false) + "public interface " + visitorName + " {\n\n" + visits + "}\n");
        }
    }

    /**
     * Program, version and procedure names, which the parser stores as constants; the project has
     * no RPC runtime, so nothing is written for them.
     */
    private static Set<String> rpcIdentifiers() {
        // Empty when the file has no program block, since programInfos is then null.
        Set<String> identifiers = new HashSet<String>();
        if (jrpcgen.programInfos != null) {
            for (Object p : jrpcgen.programInfos) {
                JrpcgenProgramInfo program = (JrpcgenProgramInfo) p;
                identifiers.add(program.programId);
                for (Object v : program.versions) {
                    JrpcgenVersionInfo version = (JrpcgenVersionInfo) v;
                    identifiers.add(version.versionId);
                    for (Object procedure : version.procedures)
                        identifiers.add(((JrpcgenProcedureInfo) procedure).procedureId);
                }
            }
        }
        return identifiers;
    }

    /**
     * Fields are encoded and decoded in declaration order, so their wire order is the order of the
     * .x file.
     */
    private void dumpStruct(String name, List<?> elements) throws IOException {
        StringBuilder encode = new StringBuilder(), decode = new StringBuilder();
        for (Object element : elements) {
            JrpcgenDeclaration d = (JrpcgenDeclaration) element;
            encode.append(encode(d, d.identifier));
            decode.append(decode(d, d.identifier));
        }
        write(name, codable(name, superClassName, true, elements, constructor(name, "")
                + method("xdrEncode", true, encode) + method("xdrDecode", false, decode)));
    }

    /**
     * Writes plain int, short or byte constants, not a Java enum. Fields of an enum type are coded
     * as that primitive by coding and javaType.
     */
    private void dumpEnum(JrpcgenEnum e) throws IOException {
        StringBuilder s = new StringBuilder(header(false)).append("public class ").append(e.identifier).append(" {\n\n");
        for (Object element : e.enums) {
            JrpcgenConst c = (JrpcgenConst) element;
            s.append("\tpublic static final ").append(enumPrimitive()).append(' ').append(c.identifier).append(" = ")
                    .append(reference(c.value)).append(";\n");
        }
        write(e.identifier, s.append("\n}\n").toString());
    }

    /**
     * One class for the union, or a class for the discriminant with a subclass per non-void arm
     * named union_field.
     */
    private void dumpUnion(JrpcgenUnion u) throws IOException {
        // cases gathers the labels of arms that share one declaration until an arm brings that
        // declaration. firstLabel is the first non-default label of that group.
        JrpcgenDeclaration discriminant = u.descriminant;
        String name = u.identifier, d = discriminant.identifier;
        List<JrpcgenDeclaration> fields = new ArrayList<JrpcgenDeclaration>();
        fields.add(discriminant);
        StringBuilder encode = new StringBuilder(), decode = new StringBuilder(), create = new StringBuilder();
        StringBuilder cases = new StringBuilder();
        String firstLabel = null;
        boolean hasDefault = false;
        for (Object element : u.elements) {
            JrpcgenUnionArm arm = (JrpcgenUnionArm) element;
            if (arm.value == null) {
                cases.append("default:\n");
                hasDefault = true;
            } else {
                // Example: case RED: case BLUE: int x; gives "case color.RED:\ncase color.BLUE:\n"
                // and firstLabel color.RED when RED and BLUE are members of enum color.
                cases.append("case ").append(reference(arm.value)).append(":\n");
                if (firstLabel == null)
                    firstLabel = reference(arm.value);
            }
            // an arm without a declaration shares the next arm's
            if (arm.element == null)
                continue;
            JrpcgenDeclaration field = arm.element;
            boolean isVoid = "void".equals(field.type);
            // In the single class, a void arm adds only its labels and a break, and each non-void
            // arm adds its field to the class.
            if (oneClassForUnions) {
                if (!isVoid)
                    fields.add(field);
                encode.append(cases).append(indent(encode(field, field.identifier))).append("\tbreak;\n");
                decode.append(cases).append(indent(decode(field, field.identifier))).append("\tbreak;\n");
            } else {
                // A void arm selects the union class itself, which has no arm data.
                String armClass = isVoid ? name : name + "_" + field.identifier;
                create.append(cases).append("\tselected = new ").append(armClass).append("();\n\tbreak;\n");
                if (!isVoid) {
                    // The constructor presets the discriminant to the group's first label, so a
                    // newly built arm encodes a matching discriminant. An arm reached only by
                    // default gets an empty constructor.
                    String label = firstLabel == null ? ""
                            : makeBean ? "set" + property(d) + "(" + firstLabel + ");\n" : d + " = " + firstLabel + ";\n";
                    // The arm class inherits the codable interface from the union. Its xdrEncode
                    // writes the discriminant through super, then its field, and its xdrDecodeArm
                    // reads only the field, since the discriminant has already been read.
                    write(armClass, codable(armClass, name, false, Collections.singletonList(field),
                            constructor(armClass, label)
                                    + method("xdrEncode", true, "super.xdrEncode(" + codableArguments(true) + ");\n"
                                            + encode(field, field.identifier))
                                    + method("xdrDecodeArm", false, decode(field, field.identifier))));
                }
            }
            // Starts a new label group for the next arm with a declaration.
            cases.setLength(0);
            firstLabel = null;
        }
        String switchOn = "switch (" + d + ") {\n";
        if (oneClassForUnions) {
            write(name, codable(name, superClassName, true, fields, constructor(name, "")
                    + method("xdrEncode", true, encode(discriminant, d) + switchOn + encode + "}\n")
                    + method("xdrDecode", false, decode(discriminant, d) + switchOn + decode + "}\n")));
            return;
        }
        // Without a default arm, a discriminant that matches no case yields the union class
        // itself, so nothing more is read.
        if (!hasDefault)
            create.append("default:\n\tselected = new ").append(name).append("();\n\tbreak;\n");
        // xdrDecode reads the discriminant and then calls xdrDecodeArm, which arm classes
        // override. xdrNew reads the discriminant into a local before any object exists, picks the
        // class, copies the discriminant in and reads the arm.
        write(name, codable(name, superClassName, true, fields, constructor(name, "")
                + method("xdrEncode", true, encode(discriminant, d))
                + method("xdrDecode", false, decode(discriminant, d) + "xdrDecodeArm(" + codableArguments(false) + ");\n")
                + "\t/**\n\t * Reads the arm that the discriminant selects; each arm's class reads its own.\n\t */\n"
                + method("xdrDecodeArm", false, "")
                + "\t/**\n\t * Reads a " + name + " and returns it as the class that its discriminant selects.\n\t */\n"
                + "\tpublic static " + name + " xdrNew(" + signature(false) + ") throws IOException {\n"
                + indent(indent(javaType(discriminant) + " " + decode(discriminant, d) + name + " selected;\n"
                        + switchOn + create + "}\nselected." + d + " = " + d + ";\nselected.xdrDecodeArm("
                        + codableArguments(false) + ");\nreturn selected;\n"))
                + "\t}\n\n"));
    }

    /**
     * The class of a struct, union, union arm or typedef: its fields, their accessors with makeBean,
     * the given body and the visitor's accept method.
     */
    private String codable(String name, String superName, boolean root, List<?> fields, String body) {
        // Registers every struct, union, arm and typedef class for the visitor interface,
        // including classes that are not root classes.
        codableClasses.add(name);
        StringBuilder s = new StringBuilder(header(true)).append("public class ").append(name);
        if (superName != null)
            s.append(" extends ").append(superName);
        // Only root classes declare the interface. Arm classes inherit it from their union.
        if (root)
            s.append(" implements ").append(useXdrStream ? "XdrStreamCodable" : "XdrCodable")
                    .append(makeSerializable ? ", Serializable" : "");
        s.append(" {\n\n");
        StringBuilder accessors = new StringBuilder();
        for (Object element : fields) {
            JrpcgenDeclaration d = (JrpcgenDeclaration) element;
            String type = javaType(d), field = d.identifier;
            s.append(makeBean ? "\tprivate " : "\tpublic ").append(type).append(' ').append(field).append(";\n");
            // A boolean field gets isX instead of getX. property capitalises only the first
            // letter, so field count gives getCount and setCount.
            if (makeBean)
                accessors.append("\tpublic ").append(type).append(type.equals("boolean") ? " is" : " get")
                        .append(property(field)).append("() {\n\t\treturn ").append(field).append(";\n\t}\n\n")
                        .append("\tpublic void set").append(property(field)).append('(').append(type).append(' ')
                        .append(field).append(") {\n\t\tthis.").append(field).append(" = ").append(field)
                        .append(";\n\t}\n\n");
        }
        s.append('\n').append(accessors).append(body);
        if (visitorName != null) {
            s.append("\tpublic void accept(").append(visitorName).append(" visitor) {\n");
            // getMethod matches only a public visit whose parameter is exactly the runtime class.
            // A missing method is ignored, and any other failure is rethrown unchecked.
            if (visitorUsesReflection)
                s.append("\t\ttry {\n\t\t\tjava.lang.reflect.Method visit = visitor.getClass().getMethod(\"visit\", getClass());\n")
                        .append("\t\t\tvisit.setAccessible(true);\n\t\t\tvisit.invoke(visitor, this);\n")
                        .append("\t\t} catch (NoSuchMethodException e) {\n\t\t\t// the visitor has no visit method for this class\n")
                        .append("\t\t} catch (Exception e) {\n\t\t\tthrow new RuntimeException(e);\n\t\t}\n");
            else
                s.append("\t\tvisitor.visit(this);\n");
            s.append("\t}\n\n");
        }
        return s.append("}\n").toString();
    }

    private static String constructor(String name, String body) {
        // Indenting twice puts the body two tabs deep, inside the method inside the class. indent
        // leaves empty lines untabbed.
        return "\tpublic " + name + "() {\n" + indent(indent(body)) + "\t}\n\n";
    }

    private String method(String name, boolean encode, CharSequence body) {
        // xdrDecodeArm is protected because callers outside the class go through xdrDecode or
        // xdrNew.
        return "\t" + (name.equals("xdrDecodeArm") ? "protected" : "public") + " void " + name + "(" + signature(encode)
                + ") throws IOException {\n" + indent(indent(body.toString())) + "\t}\n\n";
    }

    /**
     * For example, "XdrStreamEncoder xdr, OutputStream os" with useXdrStream, otherwise
     * "XdrEncoder xdr".
     */
    private String signature(boolean encode) {
        String prefix = useXdrStream ? "XdrStream" : "Xdr";
        if (encode)
            return prefix + "Encoder xdr" + (useXdrStream ? ", OutputStream os" : "");
        return prefix + "Decoder xdr" + (useXdrStream ? ", InputStream is" : "");
    }

    private String codableArguments(boolean encode) {
        return useXdrStream ? encode ? "xdr, os" : "xdr, is" : "xdr";
    }

    /**
     * Statements that write the declared value v, one per line.
     */
    private String encode(JrpcgenDeclaration d, String v) {
        // Checks run in this order: void, String, opaque, types the library codes itself, then
        // classes by kind. Example: int v[5] gives "xdr.xdrEncodeIntFixedVector(v, 5);".
        String coding = coding(d.type);
        if ("void".equals(d.type))
            return "";
        if ("String".equals(d.type))
            return call("xdrEncodeString", v) + ";\n";
        if ("opaque".equals(d.type))
            return (d.kind == JrpcgenDeclaration.FIXEDVECTOR ? call("xdrEncodeOpaque", v, size(d))
                    : call("xdrEncodeDynamicOpaque", v)) + ";\n";
        if (coding != null) {
            if (d.kind == JrpcgenDeclaration.FIXEDVECTOR)
                return call("xdrEncode" + coding + "FixedVector", v, size(d)) + ";\n";
            return call("xdrEncode" + coding + (d.kind == JrpcgenDeclaration.DYNAMICVECTOR ? "Vector" : ""), v) + ";\n";
        }
        String each = ".xdrEncode(" + codableArguments(true) + ");\n";
        switch (d.kind) {
        case JrpcgenDeclaration.INDIRECTION:
            // An optional value is a boolean flag followed by the object only when it is present.
            return call("xdrEncodeBoolean", v + " != null") + ";\nif (" + v + " != null)\n\t" + v + each;
        case JrpcgenDeclaration.FIXEDVECTOR:
            return "for (int i = 0; i < " + size(d) + "; i++)\n\tthis." + v + "[i]" + each;
        case JrpcgenDeclaration.DYNAMICVECTOR:
            // A dynamic vector of classes writes its count through the coder's own count format,
            // then each element.
            return call("xdrEncodeDynamicVectorSize", v + ".length") + ";\nfor (int i = 0; i < this." + v
                    + ".length; i++)\n\tthis." + v + "[i]" + each;
        default:
            return v + each;
        }
    }

    /**
     * Statements that read the declared value into v, one per line.
     */
    private String decode(JrpcgenDeclaration d, String v) {
        String coding = coding(d.type);
        if ("void".equals(d.type))
            return "";
        if ("String".equals(d.type))
            return v + " = " + call("xdrDecodeString") + ";\n";
        if ("opaque".equals(d.type)) {
            if (d.kind == JrpcgenDeclaration.FIXEDVECTOR)
                return v + " = new byte[" + size(d) + "];\n" + call("xdrDecodeOpaque", v) + ";\n";
            return v + " = " + call("xdrDecodeDynamicOpaque") + ";\n";
        }
        if (coding != null) {
            if (d.kind == JrpcgenDeclaration.FIXEDVECTOR)
                return v + " = " + call("xdrDecode" + coding + "FixedVector", size(d)) + ";\n";
            return v + " = " + call("xdrDecode" + coding + (d.kind == JrpcgenDeclaration.DYNAMICVECTOR ? "Vector" : ""))
                    + ";\n";
        }
        switch (d.kind) {
        case JrpcgenDeclaration.INDIRECTION:
            // The field stays null unless the flag read from the stream is true.
            return v + " = null;\nif (" + call("xdrDecodeBoolean") + ") {\n" + indent(fresh(d.type, v)) + "}\n";
        case JrpcgenDeclaration.FIXEDVECTOR:
        case JrpcgenDeclaration.DYNAMICVECTOR:
            // A fixed vector takes its length from the declaration, and a dynamic one takes it
            // from the stream.
            String length = d.kind == JrpcgenDeclaration.FIXEDVECTOR ? size(d) : call("xdrDecodeDynamicVectorSize");
            // the array grows as elements arrive, so a large count in the stream allocates nothing up front;
            // this. keeps a field named i or n apart from the loop's locals
            v = "this." + v;
            // Trace for n = 100: the capacity becomes 16 at i = 0, 48 at i = 16 and 100 at i = 48,
            // so the loop ends with a length of exactly n. n = 0 leaves the empty array, and 2L
            // keeps the doubling from overflowing int.
            return v + " = new " + d.type + "[0];\nfor (int i = 0, n = " + length + "; i < n; i++) {\n\tif (i == " + v
                    + ".length)\n\t\t" + v + " = java.util.Arrays.copyOf(" + v + ", (int) Math.min(n, 2L * i + 16));\n"
                    + indent(fresh(d.type, v + "[i]")) + "}\n";
        default:
            return fresh(d.type, v);
        }
    }

    /**
     * Statements that decode a new value of a struct, union or typedef class into target; a union
     * with a class per arm yields the class that its discriminant selects.
     */
    private String fresh(String type, String target) {
        // A union with per-arm classes goes through xdrNew, because its discriminant decides the
        // class before any object exists.
        if (!oneClassForUnions && jrpcgen.globalIdentifiers.get(type) instanceof JrpcgenUnion)
            return target + " = " + type + ".xdrNew(" + codableArguments(false) + ");\n";
        return target + " = new " + type + "();\n" + target + ".xdrDecode(" + codableArguments(false) + ");\n";
    }

    /**
     * A call of the coder; the stream coders take the stream first.
     */
    private String call(String method, String... arguments) {
        StringBuilder s = new StringBuilder("xdr.").append(method).append('(');
        // Choosing by the xdrEncode prefix also gives xdrEncodeDynamicVectorSize the output
        // stream, while every decode call gets the input stream. For example,
        // "xdr.xdrEncodeInt(os, x)".
        if (useXdrStream)
            s.append(method.startsWith("xdrEncode") ? "os" : "is").append(arguments.length > 0 ? ", " : "");
        for (int i = 0; i < arguments.length; i++)
            s.append(i > 0 ? ", " : "").append(arguments[i]);
        return s.append(')').toString();
    }

    private String javaType(JrpcgenDeclaration d) {
        String type = d.type;
        // opaque becomes byte[] for both fixed and dynamic declarations. String stays a scalar
        // type.
        if ("opaque".equals(type) || "String".equals(type))
            return "opaque".equals(type) ? "byte[]" : type;
        if (jrpcgen.globalIdentifiers.get(type) instanceof JrpcgenEnum)
            type = enumPrimitive();
        boolean vector = d.kind == JrpcgenDeclaration.FIXEDVECTOR || d.kind == JrpcgenDeclaration.DYNAMICVECTOR;
        // An optional value keeps the plain type, with null meaning absent.
        return vector ? type + "[]" : type;
    }

    /**
     * The part of the library's method names for a type the library codes itself, e.g. Int for
     * int; null for a struct, union or typedef.
     */
    private String coding(String type) {
        // An enum maps to its primitive first. For example, with enumType java.lang.Byte, an enum
        // field codes as "Byte".
        if (jrpcgen.globalIdentifiers.get(type) instanceof JrpcgenEnum)
            type = enumPrimitive();
        if (type.matches("int|short|long|byte|boolean|float|double"))
            return property(type);
        return null;
    }

    private String enumPrimitive() {
        if ("java.lang.Short".equals(enumType))
            return "short";
        return "java.lang.Byte".equals(enumType) ? "byte" : "int";
    }

    private String size(JrpcgenDeclaration d) {
        return reference(d.size);
    }

    /**
     * A value as Java source: a name of a constant refers to the generated constant.
     */
    private String reference(String value) {
        // Example: in types.x, top-level MAXLEN gives "types.MAXLEN", enum member RED of color
        // gives "color.RED", and a literal such as 16 is returned unchanged.
        Object definition = jrpcgen.globalIdentifiers.get(value);
        if (!(definition instanceof JrpcgenConst))
            return value;
        String enclosure = ((JrpcgenConst) definition).enclosure;
        return (enclosure == null ? constantsName : enclosure) + "." + value;
    }

    private static String property(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static String indent(String lines) {
        // The lookahead matches the start of each non-empty line only: "a\n\nb\n" becomes
        // "\ta\n\n\tb\n".
        return lines.replaceAll("(?m)^(?=.)", "\t");
    }

    private String header(boolean codable) {
        StringBuilder s = new StringBuilder("/*\n * Automatically generated by ").append(versionString)
                .append(" from ").append(xFile.getName()).append(".\n * Changes are lost when it is generated again.\n */\n");
        if (packageName != null && packageName.length() > 0)
            s.append("package ").append(packageName).append(";\n\n");
        // Remembers where imports would start, so the blank line after them is added only when at
        // least one import was written.
        int imports = s.length();
        if (codable) {
            String prefix = useXdrStream ? "XdrStream" : "Xdr";
            s.append("import java.io.IOException;\n");
            if (useXdrStream)
                s.append("import java.io.InputStream;\nimport java.io.OutputStream;\n");
            if (makeSerializable)
                s.append("import java.io.Serializable;\n");
            s.append("\nimport org.evdevia.xdr.").append(prefix).append("Codable;\nimport org.evdevia.xdr.")
                    .append(prefix).append("Decoder;\nimport org.evdevia.xdr.").append(prefix).append("Encoder;\n");
        }
        for (String additionalImport : additionalImports)
            s.append("import ").append(additionalImport).append(";\n");
        return (s.length() > imports ? s.append('\n') : s).toString();
    }

    /**
     * Writes className.java into the package's folder, keeping an existing one as .bak unless
     * noBackups is set.
     */
    private void write(String className, String source) throws IOException {
        File dir = packageName == null ? destinationDir
                : new File(destinationDir, packageName.replace('.', File.separatorChar));
        // mkdirs creates any missing levels of the package folder.
        dir.mkdirs();
        File file = new File(dir, className + ".java");
        if (!noBackups && file.exists()) {
            File backup = new File(dir, className + ".java.bak");
            // An old backup is deleted first so the rename can succeed. If the rename still fails,
            // the existing file is left untouched and an IOException is thrown.
            backup.delete();
            if (!file.renameTo(backup))
                throw new IOException("Can't rename [" + file.getPath() + "] to [" + backup.getPath() + "].");
        }
        // UTF-8 is used whatever the platform encoding is, and the writer is closed even when
        // writing fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(source);
        } finally {
            writer.close();
        }
        // log is static and must be set before a verbose run.
        if (verbose)
            log.info("Wrote [" + file.getPath() + "].");
    }
}
