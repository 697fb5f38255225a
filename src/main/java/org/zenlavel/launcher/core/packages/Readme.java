/*
 * Fetches a package's README text and turns Markdown into a themed HTML page. forPackage reads
 * catalogue entries and hands them to fetch. fetch asks pick, backed by findLang, for the entry
 * whose language tag matches the locale. When none has text, fetchFromGithub tries the URLs that
 * candidates builds from repoRef. Markdown.toHtml parses the source and gives every heading an id
 * from a Slugger. It also gathers the ids declared in raw HTML into one shared set before
 * rendering, because the attribute provider and RawHtmlRenderer both read that set through
 * rewriteUrl and fixAnchor; document then wraps the body in a page.
 */
package org.zenlavel.launcher.core.packages;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.Document;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderContext;
import org.commonmark.renderer.html.AttributeProviderFactory;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlRenderer;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;

/** README lookup for packages and the Markdown to HTML pipeline.
 *
 *  <p>{@link #fetch} prefers the catalogue's README entries and falls back to the repository's README on GitHub
 *  ({@link #fetchFromGithub}, with URLs from {@link #candidates}). {@link #forPackage} is the entry point by package id.
 *  HTML rendering lives in {@link Markdown}; {@link Markdown#document} wraps a rendered body into a full page. */
public final class Readme {

	/**
	 * Holds static members only and is never instantiated.
	 */
	private Readme() {}

	/** Time budget for fetching a README from GitHub. */
	public static final long FETCH_TIMEOUT_MS = 20_000L;

	/** Reads the response body; a missing body is reported with the HTTP status. */
	private static String readBody(Response response) throws IOException {
		// A null from Catalog.text becomes an IOException carrying the status, so fetchFromGithub
		// records it as the failure detail and moves on to the next candidate.
		String body = Catalog.text(response);
		if (body == null) throw new IOException("HTTP " + response.code());
		return body;
	}

	/** In-memory README bytes and the language used to choose among them. */
	public static final class Entry {
		public final String file;
		public final String lang;
		public final String text;

		public Entry(String file, String lang, String text) {
			// Nulls are stored as empty strings, so pick and findLang can trim and compare these
			// fields without null checks.
			this.file = file == null ? "" : file;
			this.lang = lang == null ? "" : lang;
			this.text = text == null ? "" : text;
		}
	}

	/** README URLs to try for a GitHub source URL, in preference order, routed through the configured GitHub proxy when one
	 *  is set. Empty when the source is not a GitHub repository. */
	public static List<String> candidates(String sourceUrl) {
		List<String> out = new ArrayList<>();
		Markdown.RepoRef repo = Markdown.repoRef(sourceUrl);
		if (repo == null) return out;
		// A blank or absent proxy setting trims to "", which means no proxy.
		String proxy = PackageService.trim(PackageService.get().effectiveGithubProxy());
		String[] names = {"README.md", "readme.md"};
		for (String n : names) {
			String raw = "https://github.com/" + repo + "/raw/HEAD/" + n;
			String proxied = proxy.isEmpty() ? null : PackageEngine.githubProxied(proxy, raw);
			out.add(proxied != null ? proxied : "https://raw.githubusercontent.com/" + repo + "/HEAD/" + n);
		}
		return out;
	}

	/** Returns the text of the best matching catalogue entry, otherwise the README fetched from GitHub. */
	public static String fetch(Cancel cancel, String sourceUrl, List<Entry> entries, Locale lang) throws PackageService.Failure {
		Entry picked = pick(entries, lang);
		// pick already skips blank entries, so a null result is what sends control to GitHub.
		if (picked != null && !PackageService.trim(picked.text).isEmpty()) return picked.text;
		return fetchFromGithub(cancel, sourceUrl);
	}

	/** Tries each candidate URL in turn and returns the first answer (blank READMEs yield ""). Throws when every attempt
	 *  failed; returns "" when there is no candidate at all. */
	public static String fetchFromGithub(Cancel cancel, String sourceUrl) throws PackageService.Failure {
		// The child token is created once before the loop, so every candidate request is made
		// under the same token.
		Cancel ct = PackageService.child(cancel, FETCH_TIMEOUT_MS);
		String lastDetail = null;
		for (String url : candidates(sourceUrl)) {
			// This checks the caller's token rather than ct before each attempt, so a cancellation
			// stops the loop instead of being caught below as an ordinary failure.
			PackageService.check(cancel);
			try {
				String body = Catalog.httpGet(ct, url, null, FETCH_TIMEOUT_MS, response -> readBody(response));
				// The first request that yields a body ends the search, even a whitespace-only
				// README, which is returned as "".
				return PackageService.trim(body).isEmpty() ? "" : body;
			} catch (Exception e) {
				// Any exception counts as a failed attempt; only the message of the last failure
				// is kept for the error below.
				lastDetail = PackageService.message(e);
			}
		}
		// This re-checks the caller's token after the loop, so a cancellation whose exception was
		// swallowed above goes through check before any index failure is reported.
		PackageService.check(cancel);
		// lastDetail stays null only when candidates was empty, that is, when the source is not a
		// GitHub repository; that case returns "" rather than failing.
		if (lastDetail != null) throw new PackageService.Failure("ERR_PKG_INDEX_UNAVAILABLE", lastDetail, null);
		return "";
	}

	// ── Detail entry selection ───────────────────────────────────────────────

	/** Pick the entry that best matches {@code lang}: the full tag, script and region variants, the language family,
	 *  English, and finally the first usable entry. */
	public static Entry pick(List<Entry> entries, Locale lang) {
		// Returns null for a null or empty list and when every entry is null or blank, so fetch
		// falls back to GitHub.
		if (entries == null || entries.isEmpty()) return null;
		ArrayList<Entry> usable = new ArrayList<>();
		for (Entry e : entries) {
			if (e != null && !PackageService.trim(e.text).isEmpty()) usable.add(e);
		}
		if (usable.isEmpty()) return null;

		// A null locale becomes Locale.ROOT. Its tag is "und" and its language is empty, so no
		// tags are tried and the search goes straight to English.
		Locale loc = lang != null ? lang : Locale.ROOT;
		String variant = loc.getLanguage();
		String region = loc.getCountry();
		String script = loc.getScript();
		// A Chinese locale without a script gets one inferred from the region: zh_TW, zh_HK and
		// zh_MO map to Hant, and every other region, or none, maps to Hans.
		if (script.isEmpty() && variant.equals("zh")) {
			boolean traditional = region.equals("TW") || region.equals("HK") || region.equals("MO");
			script = traditional ? "Hant" : "Hans";
		}
		ArrayList<String> tags = new ArrayList<>();
		// For zh_TW the tag list is zh-TW, zh-Hant, zh-TW, zh. The repeated tag only costs a
		// second identical search.
		String full = loc.toLanguageTag();
		if (!full.isEmpty() && !full.equals("und")) tags.add(full);
		if (!variant.isEmpty()) {
			if (!script.isEmpty()) tags.add(variant + "-" + script);
			if (!region.isEmpty()) tags.add(variant + "-" + region);
			tags.add(variant);
		}
		for (String tag : tags) {
			// Exact tags are tried in list order, so a script-specific entry such as zh-Hant beats
			// a plain zh entry.
			Entry hit = findLang(usable, tag, false);
			if (hit != null) return hit;
		}
		if (!variant.isEmpty()) {
			// The family pass strips the entry's subtags. For example, en_US with entries ja and
			// en-GB has no exact hit, and then en-GB matches as family en.
			Entry hit = findLang(usable, variant, true);
			if (hit != null) return hit;
		}
		// English is the last preference before order alone decides: an exact en first, then any
		// en-XX entry.
		Entry hit = findLang(usable, "en", false);
		if (hit == null) hit = findLang(usable, "en", true);
		if (hit != null) return hit;
		// With no language match at all, the first usable entry in list order wins.
		return usable.get(0);
	}

	/**
	 * Entry tags are trimmed, underscores become dashes and the comparison ignores case, so an
	 * entry tagged pt_BR matches the tag pt-BR. In family mode only the part before the first dash
	 * is compared, so it matches pt.
	 */
	private static Entry findLang(List<Entry> entries, String tag, boolean familyOnly) {
		for (Entry e : entries) {
			String code = PackageService.trim(e.lang).replace('_', '-');
			if (familyOnly) {
				int dash = code.indexOf('-');
				if (dash >= 0) code = code.substring(0, dash);
			}
			if (code.equalsIgnoreCase(tag)) return e;
		}
		return null;
	}

	// ── High-level entry ─────────────────────────────────────────────────────

	/** Loads the package's README entries from the catalogue, then delegates to {@link #fetch}. Catalogue failures other than
	 *  cancellation fall back to GitHub. */
	public static String forPackage(Cancel cancel, String packageId, String sourceUrl, Locale lang) throws PackageService.Failure {
		List<Entry> entries = Collections.emptyList();
		if (!PackageService.trim(packageId).isEmpty()) {
			try {
				// A blank package id skips the catalogue, and the empty default list makes fetch
				// go straight to GitHub.
				entries = Catalog.get().readmes(cancel, packageId.trim());
			} catch (PackageService.Failure catalog) {
				// Cancellation propagates; any other catalogue failure only loses the catalogue entries.
				if (catalog.code.equals("ERR_PKG_TASK_CANCELLED")) throw catalog;
				PackageService.warn("readme: catalogue detail of " + packageId + " unavailable: " + catalog.getMessage());
			}
		}
		// A null locale becomes the device default here, so pick only sees Locale.ROOT when fetch
		// is called directly with null.
		return fetch(cancel, sourceUrl, entries, lang != null ? lang : Locale.getDefault());
	}

	// ── Markdown rendering ───────────────────────────────────────────────

	/** Markdown to HTML through commonmark, with heading ids, repository-relative URL resolution and sanitising of raw HTML. */
	public static final class Markdown {

		/**
		 * Holds static members and nested types only.
		 */
		private Markdown() {}

		// Shared and immutable.
		private static final List<Extension> EXTENSIONS = Collections.unmodifiableList(Arrays.<Extension>asList(
			TablesExtension.create(),
			StrikethroughExtension.create(),
			AutolinkExtension.create()));

		/** A leading URL scheme such as {@code https:}. */
		private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z\\d+.-]*:");

		/** Badge-image hosts whose images are inline badges and should keep their natural size instead of README images filling
		 *  the width. */
		private static final Pattern BADGE = Pattern.compile("(?:^|//)img\\.shields\\.io/", Pattern.CASE_INSENSITIVE);

		// Raw HTML tags that are removed entirely; other tags keep only filtered attributes.
		private static final Set<String> DROPPED_TAGS = new HashSet<>(Arrays.asList(
			"script", "style", "iframe", "frame", "frameset", "object", "embed", "applet",
			"form", "input", "button", "textarea", "select", "option",
			"meta", "link", "base", "noscript", "template", "svg", "math",
			"audio", "video", "source", "track", "portal", "dialog"));

		/** Attributes whose values are URLs; they are rewritten after HTML entity decoding. */
		private static final Set<String> URL_ATTRS = new HashSet<>(Arrays.asList("href", "src"));

		/** Elements that are removed together with their content. */
		private static final Pattern BLOCK_WITH_CONTENT = Pattern.compile(
			"<(script|style|noscript|template|svg|math|iframe|object|textarea|select)\\b[^>]*>.*?</\\1\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		/**
		 * Group 1 is "/" for closing tags, group 2 is the tag name and group 3 is the raw
		 * attribute text. Quoted runs may contain '>', so for <a title="x>y" href=z> the whole tag
		 * is one match.
		 */
		private static final Pattern TAG = Pattern.compile(
			"<(/?)([a-zA-Z][a-zA-Z0-9-]*)((?:\"[^\"]*\"|'[^']*'|[^'\">])*)>");

		/**
		 * Group 1 is the attribute name and group 2 is its optional value, double-quoted,
		 * single-quoted or unquoted. A bare attribute such as disabled leaves group 2 null.
		 */
		private static final Pattern ATTR = Pattern.compile(
			"([^\\s\"'>/=]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

		/** {@code true} for image URLs on the badge host; false for an absent URL. */
		public static boolean isBadge(String url) {
			return url != null && BADGE.matcher(url).find();
		}

		/** Owner and name of a GitHub repository. */
		public static final class RepoRef {
			public final String owner;
			public final String repo;

			public RepoRef(String owner, String repo) {
				this.owner = owner;
				this.repo = repo;
			}

			@Override
			public boolean equals(Object o) {
				// Both parts compare exactly, so owner and repo names that differ only in case are
				// different references.
				if (!(o instanceof RepoRef)) return false;
				RepoRef r = (RepoRef) o;
				return owner.equals(r.owner) && repo.equals(r.repo);
			}

			@Override
			public int hashCode() {
				return owner.hashCode() * 31 + repo.hashCode();
			}

			@Override
			public String toString() {
				// candidates and resolveUrl rely on this owner/repo form when they build URL
				// paths.
				return owner + "/" + repo;
			}
		}

		/** Colors {@link #document} bakes into the page. */
		public static final class Theme {
			public final String text;
			public final String secondaryText;
			public final String link;
			public final String codeBackground;
			public final String border;

			/**
			 * Each colour is pasted into the stylesheet by document as is, so it must be a CSS
			 * colour expression such as #202020.
			 */
			public Theme(String text, String secondaryText, String link, String codeBackground, String border) {
				this.text = text;
				this.secondaryText = secondaryText;
				this.link = link;
				this.codeBackground = codeBackground;
				this.border = border;
			}
		}

		/** Wraps a rendered README fragment in a complete HTML page styled with {@code theme}. */
		public static String document(String bodyHtml, Theme theme) {
			// bodyHtml is inserted without further processing, so it is expected to be toHtml
			// output. The table rule display:block with overflow-x lets wide tables scroll
			// sideways instead of widening the page, and img.badge matches the class that
			// sanitizeHtml and the attribute provider set.
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>"
				// Transparent page so whatever is behind the view shows through.
				+ "html,"
				+ "body{background:transparent;margin:0;padding:0}"
				+ "body{color:" + theme.text + ";font-family:sans-serif;font-size:13px;line-height:1.6;"
				+ "overflow-wrap:anywhere;word-break:break-word;padding:2px 2px 16px}"
				+ "a{color:" + theme.link + ";text-decoration:none}"
				+ "h1,h2,h3,h4,h5,h6{line-height:1.3;margin:18px 0 8px}"
				+ "h1{font-size:1.6em}h2{font-size:1.35em;padding-bottom:4px;border-bottom:1px solid " + theme.border + "}"
				+ "h3{font-size:1.15em}"
				+ "h4,h5,h6{font-size:1em}"
				+ "p{margin:8px 0}"
				+ "ul,ol{padding-left:22px}li{margin:3px 0}"
				// Images fill the column only up to their natural width; badges stay inline-sized.
				+ "img{max-width:100%;height:auto;vertical-align:middle;border-radius:8px}"
				+ "img.badge{border-radius:0;margin:0}"
				+ "code{font-family:monospace;font-size:.92em;background:" + theme.codeBackground + ";padding:1px 4px;border-radius:4px}"
				+ "pre{background:" + theme.codeBackground + ";padding:10px;border-radius:8px;overflow-x:auto;white-space:pre}"
				+ "pre code{background:transparent;padding:0}"
				+ "blockquote{margin:8px 0;padding:2px 12px;border-left:3px solid " + theme.border + ";color:" + theme.secondaryText + "}"
				+ "table{display:block;max-width:100%;overflow-x:auto;border-collapse:collapse;margin:8px 0}"
				+ "th,td{border:1px solid " + theme.border + ";padding:5px 9px}hr{border:0;border-top:1px solid " + theme.border + ";margin:16px 0}"
				+ "del{opacity:.8}"
				+ "</style></head><body>" + bodyHtml + "</body></html>";
		}

		/** Hands out unique heading ids, suffixing repeated slugs with -1, -2, … */
		public static final class Slugger {
			/**
			 * Maps each id issued so far, and each base slug, to the highest suffix used for it.
			 * One Slugger per document keeps ids unique within that page.
			 */
			private final Map<String, Integer> seen = new HashMap<>();

			/**
			 * Repeated "Intro" headings give intro, intro-1 and intro-2. If a heading "Intro 1"
			 * first took intro-1, the second "Intro" skips to intro-2 because the loop tests every
			 * candidate against ids already issued.
			 */
			public String next(String text) {
				String base = slug(text);
				Integer idx = seen.get(base);
				if (idx != null) {
					int n = idx;
					String candidate;
					do {
						n += 1;
						candidate = base + "-" + n;
					} while (seen.containsKey(candidate));
					// Storing the last suffix under the base lets the next duplicate continue
					// counting instead of rescanning from 1.
					seen.put(base, n);
					base = candidate;
				}
				// Every issued id is recorded with suffix 0, so later text that slugs to the same
				// id is suffixed rather than reused.
				seen.put(base, 0);
				return base;
			}
		}

		/** Lower-cased anchor slug: letters, digits, marks, '-' and '_' are kept, spaces become '-', everything else is dropped. */
		public static String slug(String text) {
			// Text is lower-cased with Locale.ROOT so the result does not depend on the device
			// locale. A null input slugs to "".
			String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
			final StringBuilder out = new StringBuilder();

			lower.codePoints().forEach(cp -> {
				int type = Character.getType(cp);
				// "Hello, World!" becomes hello-world, "Über uns" becomes über-uns, and a double
				// space gives a double dash. Tabs and punctuation are dropped rather than
				// converted.
				if (Character.isLetterOrDigit(cp) || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
					|| type == Character.ENCLOSING_MARK || cp == '-' || cp == '_') out.appendCodePoint(cp);
				else if (cp == ' ') out.append('-');
			});

			return out.toString();
		}

		// Plain text of a node: the contents of its text and inline code nodes.
		private static String textOf(Node node) {
			// Only the literals of Text and Code nodes reached by the traversal are appended, so a
			// heading Install `foo` yields "Install foo" for its slug.
			final StringBuilder out = new StringBuilder();

			node.accept(new AbstractVisitor() {
				@Override
				public void visit(Text text) {
					out.append(text.getLiteral());
				}

				@Override
				public void visit(Code code) {
					out.append(code.getLiteral());
				}
			});

			return out.toString();
		}

		private static String decodeHash(String frag) {
			// One leading '#' is removed and the rest is percent-decoded as UTF-8, so #caf%C3%A9
			// gives café.
			String raw = frag.startsWith("#") ? frag.substring(1) : frag;
			try {
				// A literal '+' stays a '+' instead of being decoded to a space.
				return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8").trim();
			} catch (Exception e) {
				// A malformed escape such as %zz makes decoding throw, and the undecoded text is
				// used as is.
				return raw.trim();
			}
		}

		private static String escapeAttr(String value) {
			// The ampersand is replaced first so the entities produced by the later replacements
			// are not escaped a second time.
			return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		}

		private static String unescapeAttr(String value) {
			// &amp; is decoded last, so "&amp;lt;" ends as the text "&lt;" rather than "<". Other
			// entities, including most numeric ones, are left untouched.
			return value
				.replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		}

		/** Collects quoted id and name attribute values found in raw HTML. */
		private static void collectIds(String html, Set<String> out) {
			// Nothing is added for null input; the caller's set receives the values directly.
			if (html == null) return;
			Matcher matcher = ID_ATTR.matcher(html);

			while (matcher.find()) {
				// Group 1 holds double-quoted values and group 2 single-quoted ones. Unquoted
				// values never match, so <a name='top'> adds top while <a id=top> adds nothing.
				String value = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);

				if (value != null && !value.trim().isEmpty()) {
					out.add(value.trim());
				}
			}
		}

		/** Maps a fragment to an id present on the page, trying it as is, lower-cased, slugged, and without a
		 *  {@code user-content-} prefix; otherwise returns the decoded fragment. */
		public static String fixAnchor(String frag, Set<String> ids) {
			String key = decodeHash(frag);
			// A bare "#" decodes to "", which rewriteUrl turns back into "#".
			if (key.isEmpty()) return "";

			// With the id getting-started on the page, "#Getting%20Started" decodes to "Getting
			// Started"; neither it nor its lower-case form is an id, but its slug is.
			for (String candidate : new String[] { key, key.toLowerCase(Locale.ROOT), slug(key) }) {
				if (ids.contains(candidate)) return candidate;
				final String userPrefix = "user-content-";

				// A fragment such as #user-content-install is also matched as install when that id
				// exists.
				if (candidate.startsWith(userPrefix) && ids.contains(candidate.substring(userPrefix.length()))) {
					return candidate.substring(userPrefix.length());
				}
			}

			// Without any match, the decoded fragment is kept, so the link still points somewhere
			// even though no element carries that id.
			return key;
		}

		/** {@code true} for fragments, scheme-less URLs and http, https and mailto URLs. */
		public static boolean isSafeUrl(String url) {
			// url must not be null; rewriteUrl always passes the non-null result of resolveUrl.
			String u = url.trim().replaceAll("[\\t\\n\\r]", "");
			if (u.isEmpty() || u.startsWith("#")) return true;

			Matcher m = SCHEME.matcher(u);
			// Text without a leading scheme, such as docs/a.md, counts as relative and passes.
			if (!m.find()) return true;

			String scheme = m.group().toLowerCase(Locale.ROOT);
			return scheme.equals("http:") || scheme.equals("https:") || scheme.equals("mailto:");
		}

		/** {@code true} for URLs that parse as http(s) URLs and for mailto links. */
		public static boolean isOpenableExternal(String url) {
			// Only IllegalArgumentException from the builder is caught, so parsed stays null
			// exactly when the builder rejects the text.
			if (url == null) return false;
			String trimmed = url.trim();
			HttpUrl parsed = null;
			try {
				parsed = HttpUrl.get(trimmed);
			} catch (IllegalArgumentException e) {
				// Not an http(s) URL.
			}
			// mailto is matched by a case-insensitive prefix, since those links are accepted
			// without parsing.
			return parsed != null || url.trim().regionMatches(true, 0, "mailto:", 0, 7);
		}

		/** Owner and repository of a github.com URL, or {@code null} when it is not one. A trailing {@code .git} is dropped
		 *  from the repository name. */
		public static RepoRef repoRef(String readmeUrl) {
			// A null URL is treated as "" and goes through the same parse attempt.
			String trimmed = readmeUrl == null ? "" : readmeUrl.trim();
			HttpUrl u = null;
			try {
				u = HttpUrl.get(trimmed);
			} catch (IllegalArgumentException e) {
				// Not an http(s) URL.
			}
			if (u == null) return null;

			String host = u.host();
			if (!host.equals("github.com") && !host.equals("www.github.com")) return null;

			ArrayList<String> segs = new ArrayList<>();
			// Empty path segments, such as those left by a trailing slash, are skipped before the
			// first two are taken.
			for (String s : u.pathSegments()) if (!s.isEmpty()) segs.add(s);
			if (segs.size() < 2) return null;

			String owner = segs.get(0);
			String repo = segs.get(1).endsWith(".git") ? (segs.get(1).substring(0, segs.get(1).length() - 4)) : segs.get(1);
			// A repository named only .git strips to "" and is rejected.
			return owner.isEmpty() || repo.isEmpty() ? null : new RepoRef(owner, repo);
		}

		/** Resolves a link or image destination: scheme-relative URLs get https, repository-relative ones resolve against the
		 *  repository (raw files for images). Returns "" when the destination is empty or cannot be resolved. */
		public static String resolveUrl(String dest, RepoRef repo, boolean image) {
			// The checks run in order: empty, fragment, scheme-relative, then absolute or no
			// repository. Only text that passes all four is resolved against the repository.
			String url = dest == null ? "" : dest.trim();
			if (url.isEmpty()) return "";

			// Fragments are returned as is; rewriteUrl maps them onto page ids.
			if (url.startsWith("#")) return url;
			if (url.startsWith("//")) return "https:" + url;
			// Without a repository, relative destinations are returned unchanged.
			if (SCHEME.matcher(url).find() || repo == null) return url;

			HttpUrl base = HttpUrl.get(image
				? ("https://raw.githubusercontent.com/" + repo.owner + "/" + repo.repo + "/HEAD/")
				: ("https://github.com/" + repo.owner + "/" + repo.repo + "/blob/HEAD/"));

			// A leading slash is dropped so /docs/a.md resolves under the repository base rather
			// than the host root.
			if (url.startsWith("/")) url = url.substring(1);
			HttpUrl r = base.resolve(url);
			// A destination the builder rejects, or one that produces no result, comes back as "".
			return r == null ? "" : r.toString();
		}

		public static String rewriteUrl(String dest, RepoRef repo, boolean image, Set<String> ids) {
			// Unresolvable or unsafe destinations are dropped; fragments are mapped onto ids present on the page.
			String url = resolveUrl(dest, repo, image);
			// An empty or rejected URL returns "". Callers treat that as "drop the attribute".
			if (url.isEmpty() || !isSafeUrl(url)) return "";
			// "#Getting%20Started" survives resolveUrl and isSafeUrl unchanged and leaves as
			// "#getting-started" when that heading id exists.
			return url.startsWith("#") ? ("#" + fixAnchor(url, ids)) : url;
		}

		/** Filters raw HTML embedded in Markdown. This is not a complete HTML parser: dangerous tags are dropped, event
		 *  handlers and URL-carrying attributes other than href/src are removed, and href/src values are resolved and
		 *  checked like Markdown links. */
		public static String sanitizeHtml(String html, RepoRef repo, Set<String> ids) {
			// A null id set is replaced by an empty one, so fragments are only decoded.
			if (html == null || html.isEmpty()) return "";
			Set<String> safeIds = ids != null ? ids : Collections.<String>emptySet();

			// Remove dangerous elements with their content before filtering the remaining tags.
			String cleaned = BLOCK_WITH_CONTENT.matcher(html).replaceAll("");
			// Scanning is done on the text with whole elements already removed; text outside tags
			// is copied between matches with any '<' that would open a tag escaped.
			Matcher m = TAG.matcher(cleaned);
			StringBuilder out = new StringBuilder();
			int cursor = 0;

			while (m.find()) {
				out.append(cleaned.substring(cursor, m.start()).replaceAll("<(?=[a-zA-Z/])", "&lt;"));
				cursor = m.end();
				String close = m.group(1);
				String name = m.group(2).toLowerCase(Locale.ROOT);

				// Dropped tags lose both their opening and closing tags, but their content
				// survives unless BLOCK_WITH_CONTENT removed it, so <button>Go</button> leaves
				// "Go".
				if (DROPPED_TAGS.contains(name)) continue;
				// Closing tags are rewritten as a lower-cased name with no attributes.
				if (!close.isEmpty()) { out.append("</").append(name).append('>'); continue; }

				String attrs = m.group(3);
				// A trailing slash marks a self-closing tag, so <br/> is written as <br />.
				boolean void_ = attrs.trim().endsWith("/");
				out.append('<').append(name);
				boolean img = name.equals("img");
				String img_src = null;

				// Drop the self-closing slash before scanning attributes; it is written back as " />".
				Matcher a = ATTR.matcher(void_ ? attrs.substring(0, attrs.lastIndexOf('/')) : attrs);

				while (a.find()) {
					String attrName = a.group(1).toLowerCase(Locale.ROOT);
					String value = a.group(2);

					// Event handlers, styles containing url(), srcset, formaction, xmlns and XLink attributes are dropped.
					if (attrName.startsWith("on") || (attrName.equals("style") && value != null && value.toLowerCase(Locale.ROOT).contains("url("))
						|| attrName.equals("srcset") || attrName.equals("formaction") || attrName.equals("xmlns") || attrName.startsWith("xlink")) continue;

					// Surrounding quotes are stripped and entities decoded here; escapeAttr
					// re-encodes and re-quotes the value on output.
					if (value != null && (value.startsWith("\"") || value.startsWith("'"))) {
						value = value.substring(1, value.length() - 1);
					}
					if (value != null) value = unescapeAttr(value);

					if (URL_ATTRS.contains(attrName)) {
						// A bare href or src counts as "". Only an img src resolves to the raw
						// file host, so <a href="x.png"> points at the blob page.
						value = rewriteUrl(value != null ? value : "", repo, img && attrName.equals("src"), safeIds);
						if (value.isEmpty()) continue;
						// The rewritten src, not the original, decides the badge class below.
						if (img) img_src = value;
					}

					out.append(' ').append(attrName);
					// A bare attribute without a value is written as its name alone.
					if (value != null) out.append("=\"").append(escapeAttr(value)).append('"');
				}

				// Badge images stay inline-sized.
				if (img && isBadge(img_src)) out.append(" class=\"badge\"");
				// Tags without a trailing slash keep a plain ">".
				out.append(void_ ? " />" : ">");
			}

			// Text after the last tag, or the whole input when no tag matched, is appended the
			// same way.
			out.append(cleaned.substring(cursor).replaceAll("<(?=[a-zA-Z/])", "&lt;"));
			return out.toString();
		}

		/** Renders Markdown to HTML with unique heading ids; links and images are resolved against the repository and raw
		 *  HTML is passed through {@link #sanitizeHtml}. */
		public static String toHtml(String markdown, RepoRef repo) {
			// Parser set-up with the shared extensions; "\r\n", "\r" and "\n" all end a line.
			String source = markdown == null ? "" : markdown;
			Document document = (Document) Parser.builder().extensions(EXTENSIONS).build().parse(source);

			// Keyed by node identity, so each Heading instance keeps its own id whatever Node
			// equality means. The ids set is shared with both renderers below.
			final IdentityHashMap<Node, String> headingIds = new IdentityHashMap<>();
			final Set<String> ids = new LinkedHashSet<>();
			final Slugger slugger = new Slugger();

			// Assign heading ids and collect the ids raw HTML declares, so fragment links can be matched against them.
			new AbstractVisitor() {
				@Override
				public void visit(Heading heading) {
					// The id comes from the heading's plain text. Visiting the children as well
					// lets inline HTML inside a heading contribute its ids.
					String id = slugger.next(textOf(heading));
					headingIds.put(heading, id);
					ids.add(id);
					visitChildren(heading);
				}

				@Override
				public void visit(HtmlBlock node) {
					// Quoted id and name values from raw HTML join the heading ids, so a link to
					// #top finds an <a name="top"> anchor.
					collectIds(node.getLiteral(), ids);
				}

				@Override
				public void visit(HtmlInline node) {
					collectIds(node.getLiteral(), ids);
				}
			}.visit(document);

			// Renderer set-up: URLs are sanitised (http, https, mailto and data pass). The provider
			// captures headingIds, repo and ids, which the visitor pass above has already filled.
			// The raw HTML renderer is added after the extension renderers and before the core one,
			// so it takes the raw HTML nodes.
			return HtmlRenderer.builder()
				.extensions(EXTENSIONS)
				.sanitizeUrls(true)
				.attributeProviderFactory(rc -> newAttributeProvider(headingIds, repo, ids, rc))
				.nodeRendererFactory(rc -> newRawHtmlRenderer(repo, ids, rc))
				.build()
				.render(document);
		}

		/**
		 * This is initialised with the other static fields when the class loads, before collectIds
		 * can run.
		 */
		private static final Pattern ID_ATTR = Pattern.compile(
			"\\b(?:id|name)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')",
			Pattern.CASE_INSENSITIVE);

		private static AttributeProvider newAttributeProvider(Map headingIds, RepoRef repo, Set ids, AttributeProviderContext context) {
			// One provider is created per render context and sees every node with the tag being
			// written.
			return (node, tag, attrs) -> {
				if (node instanceof Heading) {
					String id = (String) headingIds.get(node);
					// A punctuation-only heading slugs to "" and gets no id attribute.
					if (id != null && !id.isEmpty()) attrs.put("id", id);
				} else if (node instanceof Link && "a".equals(tag)) {
					attrs.remove("rel");
					String href = rewriteUrl(((Link) node).getDestination(), repo, false, ids);

					if (href.isEmpty()) attrs.remove("href");
					else attrs.put("href", href);
				} else if (node instanceof Image && "img".equals(tag)) {
					// Images resolve against the raw file host. An unusable source removes src,
					// but the tag is still written.
					String src = rewriteUrl(((Image) node).getDestination(), repo, true, ids);
					if (src.isEmpty()) attrs.remove("src");
					else attrs.put("src", src);

					attrs.put("loading", "lazy");

					// The badge class replaces any class already set on the image.
					if (isBadge(src)) attrs.put("class", "badge");
				}
			};
		}

		private static NodeRenderer newRawHtmlRenderer(RepoRef repo, Set ids, HtmlNodeRendererContext context) {
			// A new renderer is built per render context, sharing the repository and the ids
			// collected by toHtml.
			return new RawHtmlRenderer(context, repo, ids);
		}

		/** Writes raw HTML blocks and inline HTML through {@link #sanitizeHtml}. */
		public static final class RawHtmlRenderer implements NodeRenderer {
			/**
			 * ids is the set filled in toHtml, so fragment links in raw HTML match the same
			 * heading and anchor ids as Markdown links.
			 */
			private final HtmlNodeRendererContext ctx;
			private final RepoRef repo;
			private final Set<String> ids;

			public RawHtmlRenderer(HtmlNodeRendererContext ctx, RepoRef repo, Set<String> ids) {
				this.ctx = ctx;
				this.repo = repo;
				this.ids = ids;
			}

			@Override
			public void afterRoot(Node root) { }

			@Override
			public void beforeRoot(Node root) { }

			@Override
			public Set<Class<? extends Node>> getNodeTypes() {
				// Claims exactly the two raw HTML node types, so their text reaches the output
				// only through sanitizeHtml.
				return new HashSet<>(Arrays.<Class<? extends Node>>asList(HtmlBlock.class, HtmlInline.class));
			}

			@Override
			public void render(Node node) {
				// Block HTML is written between two line breaks, while inline HTML is written
				// without them.
				if (node instanceof HtmlBlock) {
					ctx.getWriter().line();
					ctx.getWriter().raw(sanitizeHtml(((HtmlBlock) node).getLiteral(), repo, ids));
					ctx.getWriter().line();
				} else {
					ctx.getWriter().raw(sanitizeHtml(((HtmlInline) node).getLiteral(), repo, ids));
				}
			}
		}
	}
}
