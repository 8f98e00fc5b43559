/*
 * Produces two JSON model maps from spawner changer data. modern copies a tracked model and points
 * every texture slot at one shared texture. legacy deep-copies a model, strips two keys and
 * rewrites each element's rotation. Elements already rotated by a single-axis angle of 0, ±22.5 or
 * ±45 stay as they are. Any other rotation is split into one such angle plus an integer axis
 * permutation, which is baked into the element's corners and face names. The static face tables
 * and matrix helpers below serve only that rewrite.
 */
package codes.castled.allium.pack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the modern and legacy variants of the spawner changer model. */
final class LegacySpawnerModel {
    static final String MODERN_OVERLAY = "spawnercraft_model_1_21_11";
    static final int MODERN_FORMAT = 75;

    private LegacySpawnerModel() {
    }

    /**
     * The freshly parsed map is changed in place: every key of the textures object keeps its name
     * but gets sharedTexture as its value, and the cast assumes a textures object is present.
     */
    static Map<String, Object> modern(String trackedModel, String sharedTexture) {
        Map<String, Object> model = Json.parseObject(trackedModel);
        Map<String, Object> textures = (Map<String, Object>) model.get("textures");
        textures.replaceAll((name, value) -> sharedTexture);
        return model;
    }

    static Map<String, Object> legacy(Map<String, Object> source) {
        // Writing and reparsing gives an independent deep copy, so removing keys and rebasing
        // elements never touches source.
        Map<String, Object> model = Json.parseObject(Json.write(source));
        model.remove("format_version");
        if (model.get("display") instanceof Map<?, ?> rawDisplay) {
            @SuppressWarnings("unchecked")
            Map<String, Object> display = (Map<String, Object>) rawDisplay;
            display.remove("on_shelf");
        }
        // Each element map is rewritten in place inside the copy; elements without a rotation pass
        // through unchanged.
        for (Map<String, Object> element : (List<Map<String, Object>>) model.get("elements")) rebaseElement(element);
        return model;
    }

    private record Vec3i(int x, int y, int z) {
        Vec3i negate() {
            return new Vec3i(-x, -y, -z);
        }
    }

    /**
     * Describes a block face by its outward normal and the model-space directions in which its
     * texture u and v axes run.
     */
    private record FaceBasis(Vec3i normal, Vec3i u, Vec3i v) {
    }

    /**
     * Face bases keyed by name in insertion order; FACE_NAMES is the inverse lookup from normal to
     * name, which works because Vec3i record equality compares components.
     */
    private static final Map<String, FaceBasis> FACES = new LinkedHashMap<>();
    private static final Map<Vec3i, String> FACE_NAMES = new HashMap<>();
    static {
        FACES.put("down", new FaceBasis(new Vec3i(0, -1, 0), new Vec3i(1, 0, 0), new Vec3i(0, 0, -1)));
        FACES.put("up", new FaceBasis(new Vec3i(0, 1, 0), new Vec3i(1, 0, 0), new Vec3i(0, 0, 1)));
        FACES.put("north", new FaceBasis(new Vec3i(0, 0, -1), new Vec3i(-1, 0, 0), new Vec3i(0, -1, 0)));
        FACES.put("south", new FaceBasis(new Vec3i(0, 0, 1), new Vec3i(1, 0, 0), new Vec3i(0, -1, 0)));
        FACES.put("west", new FaceBasis(new Vec3i(-1, 0, 0), new Vec3i(0, 0, 1), new Vec3i(0, -1, 0)));
        FACES.put("east", new FaceBasis(new Vec3i(1, 0, 0), new Vec3i(0, 0, -1), new Vec3i(0, -1, 0)));
        for (var entry : FACES.entrySet()) FACE_NAMES.put(entry.getValue().normal(), entry.getKey());
    }

    /**
     * Right-handed rotation matrix about one axis; for example, y at 90 degrees gives rows
     * {0,0,1},{0,1,0},{-1,0,0}, up to floating-point noise.
     */
    private static double[][] rotation(char axis, double degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return switch (axis) {
            case 'x' -> new double[][]{{1, 0, 0}, {0, cos, -sin}, {0, sin, cos}};
            case 'y' -> new double[][]{{cos, 0, sin}, {0, 1, 0}, {-sin, 0, cos}};
            case 'z' -> new double[][]{{cos, -sin, 0}, {sin, cos, 0}, {0, 0, 1}};
            default -> throw new IllegalArgumentException("Unknown axis: " + axis);
        };
    }

    /**
     * Plain 3x3 product a·b, so the result applied to a vector applies b first.
     */
    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] out = new double[3][3];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            out[row][col] = a[row][0] * b[0][col] + a[row][1] * b[1][col] + a[row][2] * b[2][col];
        }
        return out;
    }

    private static double[] transform(int[][] m, double[] v) {
        return new double[]{
                m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]
        };
    }

    /**
     * Integer overload used for face normals and u axes, keeping results exact so they can be
     * looked up in FACE_NAMES and compared by record equality.
     */
    private static Vec3i transform(int[][] m, Vec3i v) {
        return new Vec3i(
                m[0][0] * v.x() + m[0][1] * v.y() + m[0][2] * v.z(),
                m[1][0] * v.x() + m[1][1] * v.y() + m[1][2] * v.z(),
                m[2][0] * v.x() + m[2][1] * v.y() + m[2][2] * v.z()
        );
    }

    /**
     * With integer entries, an absolute sum of 1 in every row and column means each holds exactly
     * one ±1, that is, an axis permutation with sign flips.
     */
    private static boolean validSignedPermutation(int[][] m) {
        for (int i = 0; i < 3; i++) {
            int rows = Math.abs(m[i][0]) + Math.abs(m[i][1]) + Math.abs(m[i][2]);
            int cols = Math.abs(m[0][i]) + Math.abs(m[1][i]) + Math.abs(m[2][i]);
            if (rows != 1 || cols != 1) return false;
        }
        return true;
    }

    private static double num(Object value) {
        // Missing or non-numeric values read as 0.0, so an absent angle or component counts as no
        // rotation.
        return value instanceof Number n ? n.doubleValue() : 0.0;
    }

    private static double round6(double value) {
        // Rounds to six decimals to drop floating-point noise left by the transform, so 15.9999999
        // becomes 16.0.
        return Math.round(value * 1_000_000.0) / 1_000_000.0;
    }

    /**
     * Finds an angle A about an axis K and an integer matrix P with R ≈ rot(K, A)·P. It rotates
     * the corners by P around the rotation origin, keeps only rot(K, A) as the rotation, and
     * renames faces to where P sends them.
     */
    private static void rebaseElement(Map<String, Object> element) {
        Map<String, Object> rotation = (Map<String, Object>) element.get("rotation");
        if (rotation == null) return;
        if (rotation.containsKey("axis")) {
            double angle = num(rotation.get("angle"));
            // Already in the single-axis, fixed-angle form, so the element is left untouched.
            if (angle == -45.0 || angle == -22.5 || angle == 0.0 || angle == 22.5 || angle == 45.0) return;
        }

        double x = 0, y = 0, z = 0;
        if (rotation.containsKey("axis")) {
            String axis = String.valueOf(rotation.get("axis"));
            double angle = num(rotation.get("angle"));
            if ("x".equals(axis)) x = angle;
            else if ("y".equals(axis)) y = angle;
            else if ("z".equals(axis)) z = angle;
        } else {
            // Euler form: the three components are combined below with x applied first, then y,
            // then z.
            x = num(rotation.get("x"));
            y = num(rotation.get("y"));
            z = num(rotation.get("z"));
        }

        // Builds R = Rz·Ry·Rx. For example, axis y with angle 90 gives R equal to the y rotation
        // at 90 degrees.
        double[][] transform = multiply(rotation('z', z), multiply(rotation('y', y), rotation('x', x)));
        char chosenAxis = 0;
        double chosenAngle = 0.0;
        int[][] chosenMatrix = null;
        // Angle 0 is tried first, so a pure permutation always yields angle 0 on axis x; ±45 is
        // tried before ±22.5.
        double[] angles = {0.0, -45.0, 45.0, -22.5, 22.5};
        char[] axes = {'x', 'y', 'z'};
        // Split the rotation into one single-axis rotation and a remaining axis-aligned permutation
        search:
        for (double angle : angles) for (char axis : axes) {
            // Undoing the candidate rotation leaves reduced, which is accepted when every entry is
            // within 0.045 of a signed permutation. For the y 90 example, angle 0 on x already
            // leaves the integer matrix {0,0,1},{0,1,0},{-1,0,0}.
            double[][] reduced = multiply(rotation(axis, -angle), transform);
            int[][] rounded = new int[3][3];
            double error = 0;
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
                rounded[row][col] = (int) Math.round(reduced[row][col]);
                error = Math.max(error, Math.abs(reduced[row][col] - rounded[row][col]));
            }
            if (validSignedPermutation(rounded) && error <= 0.045) {
                chosenAxis = axis;
                chosenAngle = angle;
                chosenMatrix = rounded;
                break search;
            }
        }
        // No listed angle combined with an axis permutation reproduces the rotation.
        if (chosenMatrix == null) {
            throw new IllegalArgumentException("Unsupported legacy spawner changer rotation: " + rotation);
        }

        List<Number> rawOrigin = (List<Number>) rotation.get("origin");
        // The casts assume a three-component origin; the same origin is used for both corners and
        // written back unchanged.
        double[] origin = new double[]{rawOrigin.get(0).doubleValue(), rawOrigin.get(1).doubleValue(), rawOrigin.get(2).doubleValue()};
        double[] from = corner((List<Number>) element.get("from"), origin, chosenMatrix);
        double[] to = corner((List<Number>) element.get("to"), origin, chosenMatrix);
        // Rotating can swap which corner is lower on an axis, so min and max rebuild a proper box.
        // With P from the example and origin 8,8,8, from 0,0,0 maps to 0,0,16 and to 4,4,4 maps to
        // 4,4,12, giving from 0,0,12 and to 4,4,16.
        List<Double> newFrom = List.of(Math.min(from[0], to[0]), Math.min(from[1], to[1]), Math.min(from[2], to[2]));
        List<Double> newTo = List.of(Math.max(from[0], to[0]), Math.max(from[1], to[1]), Math.max(from[2], to[2]));
        // Every coordinate must stay within -16 to 32 after the move; otherwise the whole
        // conversion throws instead of writing the box.
        for (double value : newFrom) if (value < -16 || value > 32) {
            throw new IllegalArgumentException("Legacy spawner changer element exceeds Minecraft's box bounds");
        }
        for (double value : newTo) if (value < -16 || value > 32) {
            throw new IllegalArgumentException("Legacy spawner changer element exceeds Minecraft's box bounds");
        }
        element.put("from", newFrom);
        element.put("to", newTo);
        // The old rotation object is replaced whole, so Euler keys and any other fields are
        // dropped.
        Map<String, Object> updatedRotation = new LinkedHashMap<>();
        updatedRotation.put("origin", rawOrigin);
        updatedRotation.put("axis", String.valueOf(chosenAxis));
        updatedRotation.put("angle", chosenAngle == Math.rint(chosenAngle) ? (double) (int) chosenAngle : chosenAngle);
        element.put("rotation", updatedRotation);

        Map<String, Map<String, Object>> faces = (Map<String, Map<String, Object>>) element.get("faces");
        Map<String, Map<String, Object>> renamed = new LinkedHashMap<>();
        for (var entry : faces.entrySet()) {
            // Each face moves to the face whose normal P produces. quarterTurns is where P sends
            // the old u axis among the new face's u, v, -u and -v, one index per 90 degrees. In
            // the example, north (normal 0,0,-1) becomes west, and its u of -1,0,0 maps to 0,0,1,
            // which is west's u, so no turn is added.
            FaceBasis basis = FACES.get(entry.getKey());
            String normalizedName = FACE_NAMES.get(transform(chosenMatrix, basis.normal()));
            FaceBasis normalized = FACES.get(normalizedName);
            int quarterTurns = List.of(normalized.u(), normalized.v(), normalized.u().negate(), normalized.v().negate())
                    .indexOf(transform(chosenMatrix, basis.u()));
            Map<String, Object> face = entry.getValue();
            // A missing face rotation counts as 0 and the sum wraps modulo 360; a face with no
            // turn keeps its rotation entry as is.
            if (quarterTurns != 0) face.put("rotation", ((face.get("rotation") instanceof Number n ? n.intValue() : 0) + quarterTurns * 90) % 360);
            renamed.put(normalizedName, face);
        }
        element.put("faces", renamed);
    }

    private static double[] corner(List<Number> value, double[] origin, int[][] matrix) {
        // Moves the corner relative to origin, applies the integer matrix, moves it back and
        // rounds each coordinate.
        double[] transformed = transform(matrix, new double[]{value.get(0).doubleValue() - origin[0], value.get(1).doubleValue() - origin[1], value.get(2).doubleValue() - origin[2]});
        return new double[]{round6(origin[0] + transformed[0]), round6(origin[1] + transformed[1]), round6(origin[2] + transformed[2])};
    }
}
