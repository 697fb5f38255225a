/*
 * Converts a tooth.json document of format 1, 2 or 3 into a format-4 manifest object for one side
 * and one platform. derive parses the bytes and has format3 lift older formats step by step
 * (v1ToV2, then v2ToV3) and validate the result. It then groups the format-3 variants by label,
 * keeps those whose platform glob matches the target, and lets entry merge each group into one
 * entry. The public helpers placement, platformMatches, looseVersion and npmRange are static,
 * share no state and are also used during conversion. Rejected input is reported by throwing
 * IllegalArgumentException.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts tooth.json documents (format 1, 2 or 3) into format-4 package manifests.
 */
final class ToothCompat {

  static final String FILE = "tooth.json";

  private static final String FORMAT_UUID = "289f771f-2c9a-4d73-9f3f-8492495a924d";

  /** Script hooks of a format-3 variant. */
  private static final String[] SCRIPTS = {
      "pre_install", "install", "post_install",
      "pre_uninstall", "uninstall", "post_uninstall",
  };

  /**
   * No instances; every member is static.
   */
  private ToothCompat() {}

  /**
   * Converts a tooth.json document into a format-4 manifest for one side and platform.
   * Variants sharing a label are merged into one entry; a label whose variants use an
   * unsupported asset type is left out.
   */
  public static JsonObject derive(byte[] content, String side, String pathPlatform, String version) {
    // The side is checked before anything is parsed, so an invalid side fails even for a valid
    // document; the side is then copied verbatim into every entry.
    if (!side.equals("server") && !side.equals("client")) {
      throw new IllegalArgumentException("compat: side \"" + side + "\" is neither \"server\" nor \"client\"");
    }
    JsonElement parsed = TextFormats.parseJson(content);
    // Valid JSON that is an array or a primitive is refused here, before format detection.
    if (!(parsed instanceof JsonObject)) {
      throw new IllegalArgumentException("not a JSON object");
    }
    // All further reads use the format-3 form, whatever format the input had.
    JsonObject doc = format3(parsed.getAsJsonObject());

    // An explicit version argument wins and is used as given; only the document's own version is
    // normalized, e.g. "v1.2" becomes the string form of 1.2.0.
    String v = version != null ? version
        : looseVersion(Manifest.string(doc, "version", true));
    JsonObject o = new JsonObject();
    o.addProperty("format", 4);
    o.addProperty("id", Manifest.string(doc, "tooth", true));
    o.addProperty("version", v);

    JsonObject info = obj(doc, "info");
    if (info != null) {
      JsonObject oi = new JsonObject();
      copy(info, oi, "name");
      copy(info, oi, "description");
      // An explicit null tags member is skipped; list throws if any tag is neither a string nor
      // null.
      if (info.has("tags") && !(info.get("tags") instanceof JsonNull)) {
        oi.add("tags", stringArray(list(info, "tags")));
      }
      String avatar = opt(info, "avatar_url");
      // Only https avatar URLs become the logo; anything else is dropped without error.
      if (avatar != null && avatar.startsWith("https://")) {
        oi.addProperty("logo", avatar);
      }
      o.add("info", oi);
    }

    JsonObject ov = new JsonObject();
    List<JsonObject> variants = objects(doc, "variants");
    // labels yields each distinct label once, in first-appearance order, so output keys follow
    // document order and an unlabeled variant gives the key "".
    for (String label : labels(variants)) {
      // Variants with an empty platform apply to every platform.
      List<JsonObject> group = new ArrayList<>();
      for (JsonObject vr : variants) {
        String vp = str(vr, "platform");
        // Example: a variant with platform "win-*" joins the group for pathPlatform "win-x64",
        // since * matches any run of characters without a separator.
        if (str(vr, "label").equals(label)
            && (vp.isEmpty() || platformMatches(vp, pathPlatform))) {
          group.add(vr);
        }
      }
      // A label with no matching variant, or whose entry is null because of an unsupported asset,
      // gets no key at all; a kept label maps to a one-element array.
      JsonObject e = group.isEmpty() ? null : entry(group, side, pathPlatform);
      if (e != null) {
        JsonArray entries = new JsonArray();
        entries.add(e);
        ov.add(label, entries);
      }
    }
    o.add("variants", ov);
    return o;
  }

  /* ---- format 1/2 -> 3 ---- */

  /** Upgrades a format 1 or 2 document to format 3 and validates the result. */
  private static JsonObject format3(JsonObject doc) {
    JsonElement ver = doc.get("format_version");
    // Only a JSON number whose text is exactly 1, 2 or 3 counts; a string "2" or the number 2.0
    // gives -1 and is rejected below.
    int fv = ver != null && ver instanceof JsonPrimitive
        && ver.getAsJsonPrimitive().isNumber() && ver.getAsString().matches("[123]")
        ? ver.getAsInt() : -1;
    JsonObject m;
    if (fv == 1) {
      m = v1ToV2(doc);
      m = v2ToV3(m);
    } else if (fv == 2) {
      m = v2ToV3(doc);
    } else if (fv == 3) {
      // Format-3 input is not converted, only rendered against its own content by Manifest.render.
      m = Manifest.render(doc, doc).getAsJsonObject();
    } else {
      throw new IllegalArgumentException("format_version is not 1, 2 or 3");
    }
    // Empty asset URLs are rejected only for documents that were already format 3.
    final boolean strictModulePath = fv == 3;

    // Upgraded documents always carry this identifier from v2ToV3, so this test effectively
    // screens native format-3 input.
    if (!"289f771f-2c9a-4d73-9f3f-8492495a924d".equals(Manifest.string(m, "format_uuid", true))) {
      throw new IllegalArgumentException("unknown format_uuid");
    }
    String tooth = Manifest.string(m, "tooth", true);
    String badTooth = Source.checkModulePath(tooth);
    if (badTooth != null) {
      throw new IllegalArgumentException("tooth '" + tooth + "': " + badTooth);
    }
    // A version that is present but null is not checked here.
    if (!m.has("version") || !(m.get("version") instanceof JsonNull)) {
      // Called only for its check; the normalized result is discarded and derive computes it
      // again.
      looseVersion(Manifest.string(m, "version", true));
    }
    JsonObject info = obj(m, "info");
    if (info != null) {
      // Each tag must match TAG, for example "utility" or "type:mod": lowercase letters, digits
      // and hyphens, with at most one colon-separated part.
      for (String tag : list(info, "tags")) {
        if (!TAG.matcher(tag).matches()) {
          throw new IllegalArgumentException("tag '" + tag + "'");
        }
      }
    }
    if (m.has("variants") && m.get("variants") instanceof JsonNull) {
      throw new IllegalArgumentException("variants is null");
    }
    // The loop builds nothing; it only throws on the first problem it finds in a variant.
    for (JsonObject v : objects(m, "variants")) {
      noNull(v, "label", "platform");
      if (!str(v, "label").isEmpty() && !Source.isVariant(str(v, "label"))) {
        throw new IllegalArgumentException("label '" + str(v, "label") + "'");
      }
      // The returned value is discarded; the call is kept for the checks done while reading the
      // string.
      str(v, "platform");
      JsonObject deps = obj(v, "dependencies");
      for (String k : deps == null ? new LinkedHashSet<String>() : deps.keySet()) {
        // A dependency fails when Manifest.checkDependencyKey rejects its key or its value does
        // not parse as a SemVer range.
        if (Manifest.checkDependencyKey(k) != null
            || SemVer.Range.parse(Manifest.string(deps, k, true)) == null) {
          throw new IllegalArgumentException("dependency " + k);
        }
      }
      for (JsonObject a : objects(v, "assets")) {
        if (!Manifest.string(a, "type", true).matches("self|tar|tgz|uncompressed|zip")) {
          throw new IllegalArgumentException("asset type");
        }
        for (String url : list(a, "urls")) {
          if (strictModulePath && url.isEmpty()) {
            throw new IllegalArgumentException("empty url");
          }
        }
        for (JsonObject pl : objects(a, "placements")) {
          String dest = Manifest.string(pl, "dest", true);
          Manifest.string(pl, "src", true);
          // A destination may not contain ".." anywhere or start with "/", so "a/../b" and "/abs"
          // both fail, as does a type other than file or dir.
          if (!Manifest.string(pl, "type", true).matches("file|dir")
              || dest.contains("..") || dest.startsWith("/")) {
            throw new IllegalArgumentException("placement to '" + dest + "'");
          }
        }
      }
      // These list calls keep only their side effect: they throw when an element is not a string
      // or null.
      list(v, "preserve_files");
      list(v, "remove_files");
      JsonObject scripts = obj(v, "scripts");
      for (String s3 : SCRIPTS) {
        if (scripts != null) list(scripts, s3);
      }
    }
    return m;
  }

  /** Converts a format-1 document to format 2. */
  private static JsonObject v1ToV2(JsonObject v1) {
    // Both reads serve only as checks; the raw elements are copied unchanged below.
    Manifest.string(v1, "tooth", true);
    Manifest.string(v1, "version", true);

    JsonObject n = new JsonObject();
    n.add("tooth", v1.get("tooth"));
    n.add("version", v1.get("version"));

    JsonObject infoIn = obj(v1, "information");
    JsonObject infoOut = new JsonObject();
    // A missing name or description becomes an empty string rather than being omitted.
    infoOut.addProperty("name", infoIn == null ? "" : orEmpty(opt(infoIn, "name")));
    infoOut.addProperty("description", infoIn == null ? "" : orEmpty(opt(infoIn, "description")));
    infoOut.add("tags", stringArray(infoIn == null ? new ArrayList<String>() : list(infoIn, "tags")));
    n.add("info", infoOut);

    JsonObject globalCommands = new JsonObject();
    LinkedHashMap<String, JsonObject> platforms = new LinkedHashMap<>();
    for (JsonObject cmdIn : objects(v1, "commands")) {
      String type = Manifest.string(cmdIn, "type", true);
      String goos = str(cmdIn, "GOOS");
      // install maps to post_install and uninstall to pre_uninstall, ignoring case; any other type
      // gets no hook.
      String hook = type.equalsIgnoreCase("install") ? "post_install"
          : (type.equalsIgnoreCase("uninstall") ? "pre_uninstall" : null);
      JsonObject dest;
      // Commands with a GOOS are grouped per GOOS/GOARCH pair in first-seen order; a missing
      // GOARCH makes the key end in "/null" and leaves goarch out of the platform object.
      if (!goos.isEmpty()) {
        String goarch = opt(cmdIn, "GOARCH");
        JsonObject pf = platforms.get(goos + "/" + goarch);
        if (pf == null) {
          pf = new JsonObject();
          platforms.put(goos + "/" + goarch, pf);
          pf.addProperty("goos", goos);
          if (goarch != null) pf.addProperty("goarch", goarch);
          pf.add("commands", new JsonObject());
        }
        dest = pf.getAsJsonObject("commands");
      } else {
        dest = globalCommands;
      }
      // This null check runs before the hook test, so even a dropped command type with null
      // commands fails.
      noNull(cmdIn, "commands");
      if (hook == null) {
        // commands of other types are dropped
        continue;
      }
      // Commands for the same hook from several entries are appended in document order.
      JsonArray out = dest.has(hook) ? dest.getAsJsonArray(hook) : new JsonArray();
      out.addAll(stringArray(list(cmdIn, "commands")));
      dest.add(hook, out);
    }
    if (globalCommands.size() > 0) n.add("commands", globalCommands);

    JsonObject depsIn = obj(v1, "dependencies");
    if (depsIn != null) {
      JsonObject depsOut = new JsonObject();
      for (String k : depsIn.keySet()) {
        List<String> terms = new ArrayList<>();
        JsonElement arrayNode = depsIn.get(k);
        if (!(arrayNode instanceof JsonArray)) throw new IllegalArgumentException("dependency " + k + " is not an array");
        // Each inner array is one conjunction: [[">=1.0", "<2.0"], ["3.0"]] becomes ">=1.0 && <2.0
        // || 3.0"; a null element contributes an empty string.
        for (JsonElement vNode : depsIn.getAsJsonArray(k)) {
          if (!(vNode instanceof JsonArray)) throw new IllegalArgumentException("dependency " + k + " is not an array of arrays");
          List<String> out = new ArrayList<>();
          for (JsonElement x : vNode.getAsJsonArray()) out.add(x instanceof JsonNull ? "" : x.getAsString());
          terms.add(String.join(" && ", out));
        }
        depsOut.addProperty(k, String.join(" || ", terms));
      }
      n.add("dependencies", depsOut);
    }

    if (v1.has("placement")) {
      JsonArray files = new JsonArray();
      for (JsonObject p : objects(v1, "placement")) {
        JsonObject o = new JsonObject();
        o.addProperty("src", Manifest.string(p, "source", true));
        o.addProperty("dest", Manifest.string(p, "destination", true).replaceAll("\\*+$", ""));
        files.add(o);
      }
      JsonObject ft = new JsonObject();
      ft.add("place", files);
      n.add("files", ft);
    }

    if (!platforms.isEmpty()) {
      JsonArray platformsArr = new JsonArray();
      for (JsonObject platform : platforms.values()) platformsArr.add(platform);
      n.add("platforms", platformsArr);
    }
    return n;
  }

  /** Converts a format-2 document to format 3. */
  private static JsonObject v2ToV3(JsonObject v2) {
    String tooth = Manifest.string(v2, "tooth", true);
    String version = Manifest.string(v2, "version", true);
    JsonObject info = obj(v2, "info");
    if (info == null) throw new IllegalArgumentException("'info' is missing");

    JsonObject rootData = new JsonObject();
    // rootData is what $(version) and $(path) placeholders render against.
    rootData.addProperty("version", version);
    rootData.addProperty("path", tooth);

    JsonObject files = obj(v2, "files");
    List<JsonObject> platforms = new ArrayList<>();
    // A missing or null platforms list yields one platform-independent variant.
    JsonArray platformsArr = (v2.has("platforms") && !(v2.get("platforms") instanceof JsonNull)) ? Manifest.array(v2, "platforms") : new JsonArray();
    for (JsonElement pf : platformsArr) {
      if (!(pf instanceof JsonNull) && !(pf instanceof JsonObject)) {
        throw new IllegalArgumentException("a platform is not an object");
      }
      platforms.add(pf instanceof JsonNull ? null : pf.getAsJsonObject());
    }
    // When the list exists, null entries inside it have already become null platforms and nothing
    // is added here.
    if (v2.has("platforms") && v2.get("platforms") instanceof JsonNull) {
      platforms.add(null);
    } else if (!v2.has("platforms")) {
      platforms.add(null);
    }

    JsonArray variants = new JsonArray();
    JsonObject fallback = null;
    // Each platform yields one variant with an empty label; the null platform stands for the
    // document root.
    for (JsonObject platform : platforms) {
      JsonObject platformFiles = platform == null ? null : obj(platform, "files");
      JsonObject depsIn = platform != null && platform.has("dependencies")
          ? obj(platform, "dependencies") : obj(v2, "dependencies");
      JsonObject dependencies = new JsonObject();
      for (String k : depsIn == null ? new LinkedHashSet<String>() : depsIn.keySet()) {
        // A trailing # is dropped from the key, so "foo#" becomes "foo".
        String key = k.endsWith("#") ? k.substring(0, k.length() - 1) : k;
        JsonElement node = depsIn.get(k);
        String rawValue = node instanceof JsonNull ? null : node.getAsString();
        // Platform values go through npmRange, while root values are kept as written; an entry
        // with a bad key or a value that fails to parse is skipped, not reported.
        String value = platform == null
            ? rawValue
            : (rawValue == null ? null : npmRange(rawValue));
        if (Manifest.checkDependencyKey(key) != null || value == null || SemVer.Range.parse(value) == null) {
          continue;
        }
        dependencies.addProperty(key, value);
      }

      // A platform's files.place overrides the root files.place.
      JsonArray place = platformFiles != null && platformFiles.has("place")
          ? platformFiles.getAsJsonArray("place")
          : (files != null ? Manifest.array(files, "place") : null);
      JsonArray assets = new JsonArray();
      String rawAssetUrl = platform != null && platform.has("asset_url")
          ? opt(platform, "asset_url") : opt(v2, "asset_url");
      // An asset exists when an asset URL is given, or, for the root variant only, when files are
      // placed; without a URL it is a self asset with empty urls.
      if (rawAssetUrl != null || (platform == null && place != null)) {
        JsonObject asset = new JsonObject();
        String assetUrl = rawAssetUrl == null ? null : v2Render(rawAssetUrl, rootData);
        // The asset type comes from the rendered URL, so a placeholder in the extension is
        // resolved first.
        asset.addProperty("type", assetUrl == null ? "self" : assetType(assetUrl));
        JsonArray urls = new JsonArray();
        if (assetUrl != null) urls.add(assetUrl);
        asset.add("urls", urls);
        JsonArray placements = new JsonArray();
        for (JsonElement placeNode : (place == null ? new JsonArray() : place)) {
          JsonObject p = placeNode.getAsJsonObject();
          String source = Manifest.string(p, "src", true);
          JsonObject placement = new JsonObject();
          placement.addProperty("type", source.endsWith("*") ? "dir" : "file");
          placement.addProperty("src", v2Render(source, rootData).replaceAll("\\*+$", ""));
          placement.addProperty("dest", v2Render(orEmpty(opt(p, "dest")), rootData));
          placements.add(placement);
        }
        asset.add("placements", placements);
        assets.add(asset);
      }

      JsonObject commands = platform != null && platform.has("commands")
          ? obj(platform, "commands") : obj(v2, "commands");
      JsonObject scripts = new JsonObject();
      for (String hook : SCRIPTS) {
        // install and uninstall always get empty lists; format-2 commands feed only the pre_ and
        // post_ hooks.
        List<String> commandsList = commands == null || hook.equals("install") || hook.equals("uninstall")
            ? new ArrayList<String>() : list(commands, hook);
        JsonArray arr = new JsonArray();
        for (String command : commandsList) arr.add(v2Render(command, rootData));
        scripts.add(hook, arr);
      }

      String goPlatform = platform == null ? "" : goPlatform(platform);
      // A platform without goarch gives a "-*" suffix, which triggers one extra fallback variant
      // with empty label and platform, appended once after all the others.
      if (goPlatform.contains("*") && fallback == null) {
        fallback = new JsonObject();
        fallback.addProperty("label", "");
        fallback.addProperty("platform", "");
      }
      JsonObject variant = new JsonObject();
      variant.addProperty("label", "");
      variant.addProperty("platform", goPlatform);
      variant.add("dependencies", dependencies);
      variant.add("assets", assets);
      variant.add("preserve_files", v2Globs(platformFiles, files, "preserve", rootData));
      variant.add("remove_files", v2Globs(platformFiles, files, "remove", rootData));
      variant.add("scripts", scripts);
      variants.add(variant);
    }

    if (fallback != null) variants.add(fallback);

    JsonObject root = new JsonObject();
    root.addProperty("format_version", 3);
    root.addProperty("format_uuid", "289f771f-2c9a-4d73-9f3f-8492495a924d");
    root.addProperty("tooth", tooth);
    root.addProperty("version", version);
    JsonObject outInfo = new JsonObject();
    JsonElement absent = JsonNull.INSTANCE;
    // An absent name or description is written as JSON null, which derive later skips through opt.
    outInfo.add("name", info.get("name") == null ? absent : info.get("name"));
    outInfo.add("description", info.get("description") == null ? absent : info.get("description"));
    outInfo.add("tags", (opt(info, "tags") != null || info.get("tags") instanceof JsonArray)
        ? stringArray(list(info, "tags")) : absent);
    // An absent avatar becomes an empty string after rendering.
    outInfo.addProperty("avatar_url", v2Render(orEmpty(opt(info, "avatar_url")), rootData));
    root.add("info", outInfo);
    root.add("variants", variants);
    return root;
  }

  /**
   * Maps Go names to platform strings: windows/amd64 gives "win-x64", darwin/arm64 gives
   * "osx-arm64", and a missing goarch gives "win-*"; any other name throws.
   */
  private static String goPlatform(JsonObject platform) {
    String goosText = Manifest.string(platform, "goos", true);
    String goarchText = Manifest.string(platform, "goarch", false);
    String goos = goosText.equals("windows") ? "win" : (goosText.equals("darwin") ? "osx" : (goosText.matches("linux|ios|android") ? goosText : null));
    String goarch = goarchText == null ? "*" : (goarchText.equals("amd64") ? "x64" : (goarchText.equals("386") ? "x86" : (goarchText.matches("arm64|arm") ? goarchText : (goarchText.equals("loong64") ? "loongarch64" : null))));
    if (goos == null || goarch == null) {
      throw new IllegalArgumentException("unsupported GOOS/GOARCH " + goosText + "/" + goarchText);
    }
    return goos + "-" + goarch;
  }

  /**
   * Platform files win over root files for the given key; every glob is rendered, and an empty
   * result throws.
   */
  private static JsonArray v2Globs(JsonObject platformFiles, JsonObject files, String key, JsonObject rootData) {
    List<String> values = platformFiles != null && platformFiles.has(key)
        ? list(platformFiles, key)
        : (files != null ? list(files, key) : new ArrayList<String>());
    JsonArray out = new JsonArray();
    for (String value : values) {
      String rendered = v2Render(value, rootData);
      if (rendered.isEmpty()) throw new IllegalArgumentException("empty glob");
      out.add(rendered);
    }
    return out;
  }

  /** Rewrites format-2 $(name) placeholders as {{name}} and renders them. */
  private static String v2Render(String source, JsonObject rootData) {
    // "$(version)" becomes "{{version}}" before Template.render; the name is the shortest
    // non-empty text up to the first ')'.
    return Template.render(V2_TEMPLATE.matcher(source).replaceAll("{{$1}}"), rootData);
  }

  private static String assetType(String url) {
    // The type follows the text after the last dot: "a.tar.gz" gives tgz and "a.tar" gives tar; a
    // URL with no dot is compared whole.
    String ext = url.substring(url.lastIndexOf('.') + 1);
    if (ext.equals("tar")) return "tar";
    if (ext.equals("tgz") || ext.equals("gz")) return "tgz";
    if (ext.equals("zip")) return "zip";
    return "uncompressed";
  }

  /* ---- shared mechanics ---- */

  private static void stringOrNull(JsonElement e) {
    // Absent and null pass; a number or boolean fails even though Gson could read it as text.
    if (e != null && !(e instanceof JsonNull)) {
      if (!(e instanceof JsonPrimitive) || !e.getAsJsonPrimitive().isString()) {
        throw new IllegalArgumentException("a value is not a string");
      }
    }
  }

  /** Throws when any of the given members is present but null. */
  private static void noNull(JsonObject o, String... keys) {
    for (String key : keys) {
      if (o.has(key) && o.get(key) instanceof JsonNull) {
        throw new IllegalArgumentException("'" + key + "' is null");
      }
    }
  }

  /** A string array member; an absent or null member is empty and null elements become "". */
  private static List<String> list(JsonObject o, String key) {
    List<String> out = new ArrayList<>();
    if (o.has(key) && !(o.get(key) instanceof JsonNull)) {
      for (JsonElement e : Manifest.array(o, key)) {
        stringOrNull(e);
        out.add(e instanceof JsonNull ? "" : e.getAsString());
      }
    }
    return out;
  }

  /**
   * Absent or null gives an empty list; any element that is not an object throws.
   */
  private static List<JsonObject> objects(JsonObject o, String key) {
    List<JsonObject> out = new ArrayList<>();
    if (o.has(key) && !(o.get(key) instanceof JsonNull)) {
      for (JsonElement e : Manifest.array(o, key)) {
        if (!(e instanceof JsonObject)) throw new IllegalArgumentException("a member of '" + key + "' is not an object");
        out.add(e.getAsJsonObject());
      }
    }
    return out;
  }

  /** An object member, or null when it is absent or null. */
  private static JsonObject obj(JsonObject o, String key) {
    return o.has(key) && !(o.get(key) instanceof JsonNull) ? Manifest.object(o, key) : null;
  }

  /**
   * Absent or null gives "" instead of null, so callers can use isEmpty and equals directly.
   */
  private static String str(JsonObject o, String key) {
    return o.has(key) && !(o.get(key) instanceof JsonNull)
        ? Manifest.string(o, key, true) : "";
  }

  /** A string member, or null when it is absent, null or not a primitive. */
  private static String opt(JsonObject o, String key) {
    return o.has(key) && !(o.get(key) instanceof JsonNull) && o.get(key) instanceof JsonPrimitive ? Manifest.string(o, key, false) : null;
  }

  /**
   * Only string-like values are copied; a missing or non-primitive value leaves the key out.
   */
  private static void copy(JsonObject from, JsonObject to, String key) {
    String v = opt(from, key);
    if (v != null) to.addProperty(key, v);
  }

  /** Normalizes a placement; directory placements and glob sources place into a directory. */
  public static String[] placement(String type, String src, String dest) {
    // Example: type file, src "./mods\a.dll", dest "plugins" gives ["mods/a.dll", "plugins"]; with
    // type dir both gain a trailing slash, and a source Glob.hasMeta flags keeps its form while
    // its destination becomes a directory.
    String s = normalize(src), d = normalize(dest);
    if (type.equals("dir")) return new String[] {dir(s), dir(d)};
    if (Glob.hasMeta(s)) return new String[] {s, dir(d)};
    return new String[] {s, d};
  }

  private static String dir(String p) {
    // An empty path stays empty, so a root placement does not become "/".
    return p.isEmpty() ? "" : p + "/";
  }

  private static String normalize(String p) {
    StringBuilder o = new StringBuilder();
    // Backslashes become slashes, and empty and "." segments vanish: "./a\b//c/" gives "a/b/c";
    // ".." segments are kept.
    for (String part : p.replace('\\', '/').split("/")) {
      if (!part.isEmpty() && !part.equals(".")) {
        if (o.length() > 0) o.append('/');
        o.append(part);
      }
    }
    return o.toString();
  }

  private static JsonArray stringArray(List<String> xs) {
    JsonArray a = new JsonArray();
    for (String x : xs) a.add(x);
    return a;
  }

  private static String orEmpty(String s) {
    return s == null ? "" : s;
  }

  /** Matches a platform against a glob pattern by translating the glob into a regex. */
  public static boolean platformMatches(String pattern, String path) {
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // A ** pair that ends the pattern matches one or more characters of any kind; a single *
      // stays within one segment, ? matches one non-separator, and / or \ matches either
      // separator.
      if (c == '*' && pattern.startsWith("*", i + 1)) {
        if (++i + 1 == pattern.length()) re.append("(?s:.+)");
      } else if (c == '*') re.append("[^/\\\\]*");
      else if (c == '?') re.append("[^/\\\\]");
      else if (c == '/' || c == '\\') re.append("[/\\\\]");
      else if (c == '[') {
        // For "[a-c]": negate is false, the first content char is 'a', the '-' at rangeIndex makes
        // it a range, the scan resumes at 'c' and stops at ']', giving classContent "ac".
        boolean negate = i + 1 < pattern.length() && pattern.charAt(i + 1) == '!';
        int contentStart = negate ? i + 2 : i + 1;
        int rangeIndex = contentStart + 1;
        boolean range = rangeIndex < pattern.length() && Character.isLetterOrDigit(pattern.charAt(contentStart))
            && pattern.charAt(rangeIndex) == '-';
        StringBuilder classContent = new StringBuilder();
        if (contentStart < pattern.length()) {
          classContent.append(pattern.charAt(contentStart));
          contentStart = rangeIndex;
        }
        if (range) contentStart++;
        // The class ends at a ']' that is not followed by another ']'.
        for (i = contentStart; i < pattern.length(); i++) {
          if (pattern.charAt(i) == ']' && (i + 1 == pattern.length() || pattern.charAt(i + 1) != ']')) break;
          classContent.append(pattern.charAt(i));
        }
        // A range whose upper bound is missing makes the whole match fail.
        if (range && classContent.length() < 2) return false;
        // Each class character is written as a \x{hex} escape, so the range "ac" becomes
        // [\x{61}-\x{63}] and regex metacharacters inside a class stay literal.
        if (classContent.length() != 0 && (!range || classContent.charAt(1) >= classContent.charAt(0))) {
          re.append(negate ? "[^" : "[");
          for (int j = 0; j < (range ? 2 : classContent.length()); j++) {
            re.append(j == 1 && range ? "-" : "").append("\\x{").append(Integer.toHexString(classContent.charAt(j))).append('}');
          }
          re.append(']');
          // continue skips the fallback below; the outer loop's i++ steps past the closing ']'.
          continue;
        }
        // An empty class or a reversed range like [c-a] matches nothing, or any single character
        // when negated.
        re.append(negate ? "(?s:.)" : "(?!)");
      } else {
        // All other characters are quoted so they match literally.
        re.append(Pattern.quote(String.valueOf(c)));
      }
    }
    // The whole path must match, not just a prefix.
    return path.matches(re.toString());
  }

  private static LinkedHashSet<String> labels(List<JsonObject> variants) {
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (JsonObject v : variants) out.add(str(v, "label"));
    return out;
  }

  /**
   * Merges the variants sharing one label into a single entry, or returns null when one of
   * their assets is neither "self" nor "zip".
   */
  private static JsonObject entry(List<JsonObject> labelPlatforms, String side, String path) {
    JsonObject e = new JsonObject();
    e.addProperty("side", side);
    e.addProperty("platform", path);
    JsonObject deps = new JsonObject();
    JsonArray assets = new JsonArray();
    JsonArray preserve = new JsonArray();
    JsonArray purge = new JsonArray();
    Map<String, List<String>> scripts = new LinkedHashMap<>();

    // Variants are merged in group order; dependency keys and non-empty script hooks must not
    // repeat across them.
    for (JsonObject v : labelPlatforms) {
      noNull(v, "dependencies", "assets", "preserve_files", "remove_files", "scripts");
      JsonObject d = Manifest.object(v, "dependencies");
      for (String k : d == null ? new LinkedHashSet<String>() : d.keySet()) {
        if (deps.has(k)) {
          throw new IllegalArgumentException("variants labeled the same both depend on " + k);
        }
        deps.add(k, d.get(k));
      }
      for (JsonObject a : objects(v, "assets")) {
        String type = Manifest.string(a, "type", true);
        // Only self and zip assets carry over; a single tar, tgz or uncompressed asset makes the
        // whole label disappear from the output.
        if (type.equals("self") || type.equals("zip")) {
          // A zip asset must not have null urls; a self asset never gets a urls member.
          noNull(a, type.equals("zip") ? "urls" : "type", "placements");
          JsonObject asset = new JsonObject();
          asset.addProperty("type", type);
          if (type.equals("zip"))
            asset.add("urls", stringArray(list(a, "urls")));
          JsonArray places = new JsonArray();
          for (JsonObject pl : objects(a, "placements")) {
            String[] p = placement(
                Manifest.string(pl, "type", true), str(pl, "src"), str(pl, "dest"));
            // Placements that fail the check are skipped.
            if (Manifest.checkPlace(p[0], p[1]) == null) {
              JsonObject po = new JsonObject();
              po.addProperty("src", p[0]);
              po.addProperty("dest", p[1]);
              places.add(po);
            }
          }
          // An asset whose placements are all absent or rejected is still kept, only without a
          // place member.
          if (places.size() > 0) asset.add("place", places);
          assets.add(asset);
          continue;
        }
        return null;
      }
      for (String g : list(v, "preserve_files")) {
        g = g.replace('\\', '/');
        if (!g.contains("/")) g = "**/" + g;
        addGlob(preserve, g);
      }
      for (String r : list(v, "remove_files")) {
        r = r.replace('\\', '/');
        addGlob(purge, r);
        // Each remove glob is also added with a trailing slash so it covers a directory: "logs"
        // adds "logs" and "logs/"; addGlob drops invalid forms.
        if (!r.endsWith("/")) addGlob(purge, r + "/");
      }
      JsonObject sc = Manifest.object(v, "scripts");
      // noNull over all SCRIPTS names rejects any hook present as null.
      if (sc != null) noNull(sc, SCRIPTS);
      for (String s : SCRIPTS) {
        List<String> cmds = sc == null ? new ArrayList<String>() : list(sc, s);
        if (!cmds.isEmpty()) {
          if (scripts.containsKey(s)) {
            throw new IllegalArgumentException("variants labeled the same both have " + s + " scripts");
          }
          scripts.put(s, cmds);
        }
      }
    }

    if (deps.size() > 0) e.add("deps", deps);
    if (assets.size() > 0) e.add("assets", assets);
    if (preserve.size() > 0) e.add("preserve", preserve);
    if (purge.size() > 0) e.add("purge", purge);
    // install runs as part of post_install, uninstall as part of pre_uninstall.
    JsonObject hooks = new JsonObject();
    hook(hooks, "pre_install", scripts, "pre_install");
    // Commands concatenate in argument order, so install commands run before post_install ones.
    hook(hooks, "post_install", scripts, "install", "post_install");
    hook(hooks, "pre_uninstall", scripts, "pre_uninstall", "uninstall");
    hook(hooks, "post_uninstall", scripts, "post_uninstall");
    if (hooks.size() > 0) e.add("hooks", hooks);
    return e;
  }

  private static void hook(JsonObject out, String to, Map<String, List<String>> scripts, String... froms) {
    ArrayList<String> cmds = new ArrayList<>();
    for (String from : froms) {
      List<String> c = scripts.get(from);
      if (c != null) cmds.addAll(c);
    }
    // Empty results are not written, so hooks only holds names with at least one command.
    if (!cmds.isEmpty()) out.add(to, stringArray(cmds));
  }

  /** Adds the glob only when it is valid. */
  private static void addGlob(JsonArray out, String glob) {
    if (Glob.isValid(glob)) out.add(glob);
  }

  private static final Pattern TAG = Pattern.compile("[a-z0-9-]+(:[a-z0-9-]+)?");
  /**
   * Captures the name inside $(...) for v2Render.
   */
  private static final Pattern V2_TEMPLATE = Pattern.compile("\\$\\(([^)]+?)\\)");

  /** Parses a loose version such as v1.2 into a full semantic version. */
  public static String looseVersion(String range) {
    // Accepts an optional v, one to three numeric parts and an optional - or + suffix, with
    // surrounding whitespace: "v1.2" is rebuilt as 1.2.0 and "01.2.3-beta" as 1.2.3-beta before
    // SemVer.parse.
    Matcher m = Pattern
        .compile("\\s*[vV]?([0-9]+)(?:\\.([0-9]+))?(?:\\.([0-9]+))?([-+].*?)?\\s*").matcher(range);
    SemVer v = m.matches() ? SemVer.parse(num(m.group(1)) + "." + num(m.group(2))
        + "." + num(m.group(3)) + (m.group(4) == null ? "" : m.group(4))) : null;
    if (v == null) {
      throw new IllegalArgumentException("version '" + range + "' is not a version");
    }
    return v.toString();
  }

  /** A missing version component counts as 0; leading zeros are dropped. */
  private static String num(String s) {
    if (s == null) return "0";
    // BigInteger takes digit runs of any length, so a long component never overflows.
    return new BigInteger(s).toString();
  }

  /** Converts an npm-style range into one that SemVer.Range accepts, or returns null. */
  public static String npmRange(String spec) {
    // A spec SemVer.Range already accepts is returned unchanged.
    if (SemVer.Range.parse(spec) != null) return spec;
    List<String> alternatives = new ArrayList<>();
    // The -1 limit keeps empty pieces around ||, and an empty alternative becomes "*".
    for (String alternative : spec.trim().split("\\s*\\|\\|\\s*", -1)) {
      List<String> conjunction = new ArrayList<>();
      for (String token : alternative.trim().split("\\s+")) {
        Matcher tokenHead = Pattern
            .compile("(>=|<=|>|<|=|~|\\^)?\\s*[vV]?([0-9xX*]+)(?:\\.([0-9xX*]+))?(?:\\.([0-9xX*]+))?(-.*)?")
            .matcher(token);
        if (!token.isEmpty()) {
          if (!tokenHead.matches()) return null;
          // "=" is dropped as the default operator; the other operators are kept.
          String elector = tokenHead.group(1) != null && !tokenHead.group(1).equals("=")
              ? tokenHead.group(1) : "";
          StringBuilder body = new StringBuilder();
          boolean droppedWildcard = false;
          // From the first wildcard on, components become * (no operator) or 0.
          for (int i = 2; i <= 4; i++) {
            String component = tokenHead.group(i) != null && !tokenHead.group(i).matches("[xX*]")
                ? tokenHead.group(i) : null;
            // Once set, droppedWildcard stays true: "1.x" yields the body "1.*.*", while "^1.x"
            // yields "1.0.0" with ^ kept.
            droppedWildcard |= component == null;
            body.append(i > 2 ? "." : "")
                .append(droppedWildcard ? (elector.isEmpty() ? "*" : "0") : component);
          }
          // Trailing ".*" runs collapse, so "1.*.*" becomes "1.*" and "*.*.*" becomes "*"; the
          // prerelease part is appended untouched.
          String cleanedBody = body.toString().replaceAll("^\\*(\\.\\*)*$", "*").replaceAll("(\\.\\*)+$", ".*");
          conjunction.add(elector + cleanedBody + (tokenHead.group(5) != null ? tokenHead.group(5) : ""));
        }
      }
      alternatives.add(conjunction.isEmpty() ? "*" : String.join(" ", conjunction));
    }
    String converted = String.join(" || ", alternatives);
    // The rebuilt range is checked once more; if SemVer.Range still rejects it, the result is
    // null, which v2ToV3 treats as a dependency to skip.
    return SemVer.Range.parse(converted) != null ? converted : null;
  }
}
