/*
 * Reads, checks and saves the configuration files under a mod directory, and keeps the schema
 * loaded for each path between calls. read resolves and decodes the file, parses it, records any
 * schema reference written in it, then loads and evaluates the schema and stores it in loaded.
 * check uses that stored schema to judge a proposed edit against the current value. save parses
 * the file again, renders the new value and writes it after copying a backup. The public methods
 * are synchronized on the service, so two calls never touch the map at once. check finds no schema
 * for a path that was never read or whose schema failed to load.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.zenlavel.launcher.core.packages.engine.TextFormats;

public final class ModConfigService
{
	/** The schema loaded for each file, by path. */
	private final Map<String, ConfigSchema> loaded = new HashMap<>();
	private final SchemaSource source;

	public ModConfigService(SchemaSource source)
	{
		this.source = source;
	}

	/**
	 * Whether a replacement value would add a schema error that the value
	 * currently being edited does not already have. `nullRejected` is set
	 * when the replacement holds a {@code null} and the file is TOML, which
	 * has no token to write it out as.
	 */
	public synchronized CheckResult check(String path, JsonElement original,
			JsonElement edited, String fileName) throws ConfigException
	{
		/* Validates the path before anything else. */
		ConfigFiles.resolve(source.modDir(), path);

		// A result with nullRejected false and an empty report is what a path without a schema
		// gets.
		CheckResult out = new CheckResult();
		// The TOML test runs before any schema lookup, so a null is refused even in a file that
		// has no schema.
		if("toml".equals(ConfigFiles.formatOf(path)) && JsonValues.hasNull(edited))
		{
			out.nullRejected = true;
			out.reason = "TOML holds no null.";
			return out;
		}

		// Without a schema stored by read, the empty report and null reason come back, so nothing
		// is rejected.
		ConfigSchema schema = loaded.get(path);
		if(schema == null)
			return out;

		ConfigReport after = schema.evaluate(edited);
		out.report = after;
		// The original is evaluated again on every call rather than cached, so errors it already
		// had are set against those of the edit.
		out.reason = after.newErrorBelow(schema.evaluate(original), fileName);
		return out;
	}

	/** Read a file and load its external schema if there is one. */
	public synchronized ReadResult read(String path) throws ConfigException
	{
		File file = ConfigFiles.resolve(source.modDir(), path);
		String text = readText(file);
		ReadResult out = new ReadResult();
		out.format = ConfigFiles.formatOf(path);
		// The old schema is dropped before parsing, so a file that no longer parses, or whose
		// schema fails to load, leaves check with no schema for it.
		loaded.remove(path);

		try
		{
			out.value = ConfigParser.parse(out.format, text);
		}
		catch(ConfigException e)
		{
			// The raw text is kept only on this path, and no schema is looked up for text that did
			// not parse.
			out.parseError = e.getMessage();
			out.text = text;
			return out;
		}

		// The written reference is recorded first, so it is still reported when loading the schema
		// then fails. A loaded schema overrides it with its own reference.
		SchemaSource.Reference refs = SchemaSource.writtenReference(out.format, text,
			out.value);
		if(refs != null)
		{
			out.schemaRef = refs.value;
			out.schemaMember = refs.member;
		}

		try
		{
			ConfigSchema s = ConfigSchema.load(source, file, out.format, text,
				out.value);
			if(s != null)
			{
				loaded.put(path, s);
				out.schemaRef = s.reference;
				out.report = s.evaluate(out.value);
			}
		}
		catch(SchemaException e)
		{
			// A schema failure is reported beside the parsed value rather than thrown, so read
			// still returns normally.
			out.schemaError = e.getMessage();
		}
		return out;
	}

	/**
	 * Write out what has been edited and leave a backup beside it.
	 */
	public synchronized void save(String path, JsonElement value)
		throws ConfigException
	{
		File file = ConfigFiles.resolve(source.modDir(), path);
		String text = readText(file);
		String format = ConfigFiles.formatOf(path);
		// The file is parsed again from disk rather than taken from read. A parse failure throws
		// ConfigException before anything is written.
		JsonElement existing = ConfigParser.parse(format, text);

		String out;
		// TOML is rendered against the current text and parsed tree, while every other format is
		// marshalled from the value alone.
		if("toml".equals(format))
		{
			if(JsonValues.hasNull(value))
				throw new ConfigException("value", "TOML holds no null");
			if(!value.isJsonObject() || !existing.isJsonObject())
				throw new ConfigException("value", "A TOML document is a table.");
			out = TomlEditor.render(text, existing.getAsJsonObject(), value.getAsJsonObject());
		}
		else
			out = ConfigParser.marshal(format, value);

		try
		{
			// The copy comes first and replaces any earlier backup, so the backup holds the file
			// as it was just before this save. If the copy fails, nothing is written.
			File backup = new File(file.getPath() + ".backup");
			Files.copy(file.toPath(), backup.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
			TextFormats.writeAtomically(file, out.getBytes(StandardCharsets.UTF_8));
		}
		catch(IOException e)
		{
			// A failure in either the copy or the write surfaces as a write ConfigException that
			// carries the cause.
			throw new ConfigException("write", e.getMessage(), e);
		}
	}

	private static String readText(File file) throws ConfigException
	{
		try
		{
			// The size is checked before reading, so an oversized file is never loaded into
			// memory. The limit is 8 MiB, or 8,388,608 bytes.
			if(Files.size(file.toPath()) > MAX_FILE_SIZE)
				throw new ConfigException("read", "the file is too large");
			byte[] bytes = Files.readAllBytes(file.toPath());
			try
			{
				// An IllegalArgumentException from decoding is reported as a parse failure, not a
				// read failure.
				return TextFormats.utf8(bytes);
			}
			catch(IllegalArgumentException e)
			{
				throw new ConfigException("parse", "the file is not UTF-8 text");
			}
		}
		catch(IOException e)
		{
			throw new ConfigException("read", e.getMessage(), e);
		}
	}

	/** Largest configuration file opened, in bytes. */
	public static final int MAX_FILE_SIZE = 8 * 1024 * 1024;

	/**
	 * Filled in by read. value stays null when parseError is set, and report stays empty unless a
	 * schema loaded.
	 */
	public static final class ReadResult
	{
		/** The text of the file, kept only when the parse failed. */
		public String text;
		public JsonElement value;
		public String format;
		public String parseError;
		/** The reference of the file's schema. */
		public String schemaRef;
		public boolean schemaMember;
		/** Why the schema could not be loaded. */
		public String schemaError;
		public ConfigReport report = ConfigReport.empty();
	}

	/**
	 * Returned by check. When nullRejected is set, reason is set too and report stays empty.
	 */
	public static final class CheckResult
	{
		public ConfigReport report = ConfigReport.empty();
		/** Why a replacement is rejected, if it is. */
		public String reason;
		public boolean nullRejected;
	}
}
