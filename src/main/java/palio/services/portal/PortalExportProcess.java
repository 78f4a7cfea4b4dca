/*
 * Exports an Omea database to a zip archive. Each public doExport makes a scratch directory and
 * calls exportToDirectory to write database.xml there. Tag contents and media contents are written
 * as separate files beside it, and database.xml points to them by relative path. The directory is
 * then zipped with compressDirectoryToFile and always deleted afterwards. An optional
 * FilteredExportDelegate limits the export to created or updated objects and adds an installation
 * list, and an optional monitor is polled for cancellation and told about progress.
 */
package palio.services.portal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.omea.utils.BackgroundProcess;
import torn.omea.utils.BackgroundProcess.CanceledException;
import torn.omea.utils.JavaUtils;
import torn.util.FormatHandlers;

/**
 * Creates a directory containing an xml file that represents the state of 
 * the database. Besides that the files that are internally referenced are
 * also extracted. This directory is then compressed to a file.
 */
public class PortalExportProcess {

	/**
	 * Full, unfiltered export with no monitor. The archive is named prefix.dd-MM-yy.HH-mm.zip
	 * inside storage, and the scratch directory is storage/prefix. A cancellation is rethrown
	 * wrapped in an OmeaException.
	 */
	public static void doExport( OmeaContext context, File storage, String prefix ) throws IOException, OmeaException {

		// Minute resolution only, so two exports with the same prefix in the same minute produce
		// the same target name.
		SimpleDateFormat format = new SimpleDateFormat( "dd-MM-yy.HH-mm" );
		format.setCalendar( Calendar.getInstance() );

		File temporary = new File( storage, prefix );		
		File target = new File( storage, prefix + '.' + format.format( new Date() ) + ".zip" );

		temporary.mkdirs();

		try {

			// A null delegate and a null monitor make getQuery select every object of every pool,
			// and objectsToExecute writes no installation section.
			exportToDirectory( context, temporary, null, null );

			compressDirectoryToFile( temporary, target );

		} catch( CanceledException e ) {
			throw new OmeaException( e );

		} finally {
			// Clean-up errors are swallowed so they never hide the outcome of the export.
			// deleteRecursive empties the tree and the following delete removes the now-empty
			// root.
			try {
				deleteRecursive( temporary );
				temporary.delete();
			} catch( Exception ex ) {}
		}
	}


	/**
	 * Export to the system temporary directory, named after the instance. The caller receives the
	 * zip file. On I/O failure or cancellation any partial zip is deleted before the error
	 * propagates.
	 */
	public static File doExport( OmeaContext context, String instanceName, FilteredExportDelegate diff ) throws OmeaException, IOException {
		File temporary = new File( System.getProperty( "java.io.tmpdir" ), instanceName );
		File target = new File( System.getProperty( "java.io.tmpdir" ), instanceName + ".zip" );

		temporary.mkdirs();

		try {

			exportToDirectory( context, temporary, diff, null );

			compressDirectoryToFile( temporary, target );

		} catch( IOException ex ) {
			// Removes a half-written archive so the caller never sees a truncated zip under the
			// returned name.
			try {
				if( target.exists() ) {
					target.delete();
				}
			} catch( Exception exx ) {}
			throw ex;
		
		} catch( CanceledException e ) {
			try {
				if( target.exists() ) {
					target.delete();
				}
			} catch( Exception exx ) {}
			throw new OmeaException( e );

		} finally {
			try {
				deleteRecursive( temporary );
				temporary.delete();
			} catch( Exception ex ) {}
		}

		return target;
	}


	/**
	 * Export into a caller-chosen target file, with progress reporting. A cancellation deletes any
	 * partial target and the method returns normally, without throwing.
	 */
	public static void doExport( OmeaContext context, File target, FilteredExportDelegate selection, PortalExportProcessMonitor monitor ) throws IOException, OmeaException {

		// createTempFile reserves a unique name; deleting the file and recreating it as a
		// directory turns that name into a private scratch directory.
		File temporary = File.createTempFile( "portal_", ".zip" );

		temporary.delete();
		temporary.mkdirs();

		try {

			exportToDirectory( context, temporary, selection, monitor );

			// A final cancellation check is made here, because once compression starts the monitor
			// is no longer polled. willCompress is called once, just before zipping.
			if( monitor != null ) {
				if( monitor.isCancelled() ) {
					throw new BackgroundProcess.CanceledException();
				} else {
					monitor.willCompress();
				}
			}

			compressDirectoryToFile( temporary, target );

		} catch( IOException ex ) {
			try {
				if( target.exists() ) {
					target.delete();
				}
			} catch( Exception exx ) {}
			throw ex;

		} catch( CanceledException e ) {
			try {
				if( target.exists() ) {
					target.delete();
				}
			} catch( Exception exx ) {}

		} finally {
			try {
				deleteRecursive( temporary );
				temporary.delete();
			} catch( Exception ex ) {}
		}
	}


	/**
	 * Removes the children depth-first, so each subdirectory is already empty when its own delete
	 * runs. The directory passed in is kept, and callers delete it themselves.
	 */
	private static void deleteRecursive( File src ) { // expects a directory
		String [] list = src.list();

		for( String fileName : list ) {
			File file = new File( src, fileName );
			
			if( file.isDirectory() ) {
				deleteRecursive( file );
			}
			file.delete();
		}
	}


	/**
	 * The zip stream is closed in finally, which also writes the archive's central directory.
	 * Entries start at the root with an empty prefix.
	 */
	private static void compressDirectoryToFile( File src, File target ) throws IOException {
		FileOutputStream dest = new FileOutputStream( target );
		ZipOutputStream out = new ZipOutputStream( new BufferedOutputStream( dest ) );
		
		try {
			compressRecursive( src, "", out );
		} finally {
			out.close( );
		}
	}


	/**
	 * Walks the tree and names each entry by its path relative to the root, using '/' separators.
	 * For example, src/tags/5.palio becomes the entry "tags/5.palio". Directories get no entries
	 * of their own, so empty directories are not archived.
	 */
	private static void compressRecursive( File src, String srcPrefix, ZipOutputStream out ) throws IOException {
		int count;
		String [] list = src.list();
		// One buffer per directory level, reused for every file at that level.
		byte[] data = new byte[ buffer ];
		
		for( String fileName : list ) {
			File file = new File( src, fileName );
			if( file.isDirectory() ) {
				compressRecursive( file, srcPrefix + fileName + '/', out );
			} else {
				FileInputStream fi = new FileInputStream( file );
				BufferedInputStream origin = new BufferedInputStream( fi, buffer );

				try {
					ZipEntry entry = new ZipEntry( srcPrefix + fileName );
					out.putNextEntry( entry );

					while( ( count = origin.read( data, 0, buffer ) ) != -1 ) {
						out.write( data, 0, count );
					}
				} finally {
					origin.close( );
				}
			}
		}
	}


	/**
	 * Size in bytes shared by the read buffer and the buffered streams.
	 */
	private final static int buffer = 8192;	

	/**
	 * Writes database.xml as UTF-8 into the scratch directory and fills the same directory with
	 * tag and media files. Each stream layer is flushed and closed from the inside out, and close
	 * errors are ignored so the first real exception wins.
	 */
	private static void exportToDirectory( OmeaContext context, File temporary, FilteredExportDelegate delegate, PortalExportProcessMonitor monitor ) throws OmeaException, IOException, CanceledException {

		File database = new File( temporary, "database.xml" );
		// The scratch directory can be reused, as with storage/prefix, so a stale database.xml is
		// removed first.
		if( database.exists() ) {
			database.delete();
		}

		FileOutputStream output = new FileOutputStream( database );
		try {
			OutputStream out = new BufferedOutputStream( output, buffer );
			try {
				Writer writer = new OutputStreamWriter( out, "UTF-8" );
				try {
					exportDatabase( context, writer, temporary, delegate, monitor );
					writer.flush();

				} catch( IOException e ) {
					// Closes the writer on failure before rethrowing, since the finally blocks
					// only close the lower streams.
					try {
						writer.close();
					} catch( IOException e1 ) {}
					throw e;
				}
				out.flush();
			} finally {
				try {
					out.close();
				} catch( IOException ex ) {
					//ignore, at least i tried
				}
			}
			output.flush();
		} finally {
			try {
				output.close();
			} catch( IOException e ) {}
		}
	}


	/**
	 * Writes the root element and the pools in a fixed order: installation, types, mime types,
	 * objects, media, then pages, privileges, pages-privileges pairs, roles, privileges-roles
	 * pairs, tasks, task groups and globals. Objects and media also write content files into
	 * storeDirectory.
	 */
	private static void exportDatabase ( OmeaContext context, Writer writer, File storeDirectory, FilteredExportDelegate delegate, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, CanceledException {

		writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" );
		writer.write( "<database version=\"1.1\">\n" );

		objectsToExecute( writer, context, delegate );

		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "types" ), delegate, monitor );
		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "mime types" ), delegate, monitor );

		// These two pools need their own writers because their large content is kept in the
		// separate "object tags" and "media contents" pools and is exported as files, not inline.
		exportObjects( writer, context, storeDirectory, delegate, monitor );
		exportMedia( writer, context, storeDirectory, delegate, monitor );

		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "pages" ), delegate, monitor );
		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "privs" ), delegate, monitor );
		exportPool( writer, context, ( PairPool ) context.getMetaData().getPool( "pages privs" ), delegate, monitor );
		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "roles" ), delegate, monitor );
		exportPool( writer, context, ( PairPool ) context.getMetaData().getPool( "privs roles" ), delegate, monitor );
		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "tasks" ), delegate, monitor );
		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "tasks-groups" ), delegate, monitor );
		exportPool( writer, context, ( SimplePool ) context.getMetaData().getPool( "globals" ), delegate, monitor );

		writer.write( "</database>" );
	}


	/**
	 * Lists the ids the delegate marks for execution inside an installation element. It writes
	 * nothing when there is no delegate or the set is empty.
	 */
	private static void objectsToExecute( Writer writer, OmeaContext context, FilteredExportDelegate delegate ) throws IOException, OmeaException {

		if( delegate == null ) {
			return;
		}

		Set<OmeaObjectId> toExecute = delegate.getObjectsToExecute();

		if( toExecute.isEmpty() ) {
			return;
		}

		writer.write( "  <installation>\n" );

		for( OmeaObjectId element : toExecute ) {
			// Each id is written as its formatted key, using the key class of its pool.
			writer.write( "    <object key=\"" + format( SimplePool.Id.class, element ) + "\"/>\n" );
		}

		writer.write( "  </installation>\n" );
	}


	/**
	 * Writes the "objects" pool. For each object, the "content" attribute of the tag with the same
	 * key is saved as tags/<key>.palio and referenced from a tag element. The regular slots are
	 * written after it.
	 */
	private static void exportObjects ( Writer writer, OmeaContext context, File storeDirectory, FilteredExportDelegate diff, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, CanceledException {
		if( ( monitor != null ) && ( monitor.isCancelled() ) ) {
			throw new BackgroundProcess.CanceledException();
		}

		SimplePool objects = ( SimplePool ) context.getMetaData().getPool( "objects" );
		SimplePool tags = ( SimplePool ) context.getMetaData().getPool( "object tags" );

		// With a filter, only changed objects are selected, and the tag file of each one is
		// rewritten.
		QueryResult all = getQuery( context, objects, diff);

		// A pool with nothing to export leaves no empty pool element in the XML.
		if( !all.hasNext() ) {
			return;
		}

		writer.write( "  <pool name=\"" + objects.getId() + "\">\n" );

		while( all.hasNext() ) {

			OmeaObject element = all.next();
			if( monitor != null ) {
				if( monitor.isCancelled() ) {
					throw new BackgroundProcess.CanceledException();
				} else {
					monitor.willExport( element.getId() );
				}
			}

			writer.write( "    <object key=\"" + format( SimplePool.Id.class, element.getId() ) + "\">\n" );

			Object key = ( (SimplePool.Id) element.getId() ).getKey(); 

			// A relative path inside the scratch directory, so the file lands in the zip at the
			// same path the XML records.
			String path = "tags/" + key + ".palio";

			//content as file
			FileStorage.writeToFile( new File( storeDirectory, path ), ( String ) context.get( tags.getObjectId( key ) ).getAttribute( "content" ) );
			writer.write( "      <tag file=\"" + path + "\"/>\n" );

			//export standard attributes
			exportSlots( writer, objects, element );

			writer.write( "    </object>\n" );
		}

		writer.write( "  </pool>\n" );
	}


	/**
	 * Writes the "media" pool. Each object's byte content from "media contents" is saved under
	 * media/, keeping the extension FileStorage finds in its fileName slot, or using ".media" when
	 * none is found.
	 */
	private static void exportMedia( Writer writer, OmeaContext context, File storeDirectory, FilteredExportDelegate diff, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, CanceledException {
		if( ( monitor != null ) && ( monitor.isCancelled() ) ) {
			throw new BackgroundProcess.CanceledException();
		}

		SimplePool media = (SimplePool) context.getMetaData().getPool( "media" );
		SimplePool contents = (SimplePool) context.getMetaData().getPool( "media contents" );

		QueryResult all = getQuery( context, media, diff);

		if( !all.hasNext() ) {
			return;
		}

		writer.write( "  <pool name=\"" + media.getId() + "\">\n" );

		while( all.hasNext() ) {
			OmeaObject element = all.next();

			if( monitor != null ) {
				if( monitor.isCancelled() ) {
					throw new BackgroundProcess.CanceledException();
				} else {
					monitor.willExport( element.getId() );
				}
			}

			writer.write( "    <object key=\"" + format( SimplePool.Id.class, element.getId() ) + "\">\n" );

			Object key = ( (SimplePool.Id) element.getId() ).getKey(); 

			//content as file
			String defaultExtension = FileStorage.getFileExtension( (String) element.getAttribute( "fileName" ) );
			// Example: key 7 with no extension found gives media/7.media.
			String path = "media/" + key + ( defaultExtension != null ? ( '.' + defaultExtension ) : ".media" );
			FileStorage.writeToFile( new File( storeDirectory, path ), (byte [])context.get( contents.getObjectId( key ) ).getAttribute( "content" ) );
			writer.write( "      <content file=\"" + path + "\"/>\n" );

			//export standard attributes
			exportSlots( writer, media, element );

			writer.write( "    </object>\n" );
		}

		writer.write( "  </pool>\n" );
	}


	/**
	 * Returns the selection for one pool: everything when there is no filter, otherwise only the
	 * delegate's created or updated objects for that pool. An empty change set yields an
	 * EmptyQueryResult without querying.
	 */
	private static QueryResult getQuery(OmeaContext context, OmeaPool pool, FilteredExportDelegate diff) {
		if (diff == null) {
			return context.select( Queries.all(pool) );

		} else {
			Set changes = diff.getCreatedOrUpdatedObjects(pool);

			if (changes.isEmpty()) {
				return new EmptyQueryResult();
			}

			return context.select( Queries.oneOf(changes) );
		}
	}


	/**
	 * Writes a pool keyed by single ids. Cancellation is checked once before the pool and again
	 * before each object, and willExport is reported for each object.
	 */
	private static void exportPool( Writer writer, OmeaContext context, SimplePool pool, FilteredExportDelegate diff, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, CanceledException {
		if( ( monitor != null ) && ( monitor.isCancelled() ) ) {
			throw new BackgroundProcess.CanceledException();
		}

		QueryResult all = getQuery( context, pool, diff);

		if( !all.hasNext() ) {
			return;
		}

		writer.write( "  <pool name=\"" + pool.getId() + "\">\n" );

		while( all.hasNext() ) {
			OmeaObject element = all.next();
			if( monitor != null ) {
				if( monitor.isCancelled() ) {
					throw new BackgroundProcess.CanceledException();
				} else {
					monitor.willExport( element.getId() );
				}
			}
			writer.write( "    <object key=\"" + format( SimplePool.Id.class, element.getId() ) + "\">\n" );
			exportSlots( writer, pool, element );
			writer.write( "    </object>\n" );
		}

		writer.write( "  </pool>\n" );
	}


	/**
	 * Writes a pool of pairs. Each object is identified by the left and right ids of its
	 * PairPool.Id instead of a single key.
	 */
	private static void exportPool ( Writer writer, OmeaContext context, PairPool pool, FilteredExportDelegate diff, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, CanceledException {
		if( ( monitor != null ) && ( monitor.isCancelled() ) ) {
			throw new BackgroundProcess.CanceledException();
		}

		QueryResult all = getQuery( context, pool, diff );

		if( !all.hasNext() ) {
			return;
		}

		writer.write( "  <pool name=\"" + pool.getId() + "\">\n" );

		while( all.hasNext() ) {
			OmeaObject element = all.next();
			if( monitor != null ) {
				if( monitor.isCancelled() ) {
					throw new BackgroundProcess.CanceledException();
				} else {
					monitor.willExport( element.getId() );
				}
			}

			PairPool.Id id = (PairPool.Id) element.getId();
			writer.write( "    <object left=\"" + format( SimplePool.Id.class, id.getLeft() ) + "\" right=\"" + format( SimplePool.Id.class, id.getRight() ) + "\">\n" );
			exportSlots( writer, pool, element );
			writer.write( "    </object>\n" );
		}

		writer.write( "  </pool>\n" );
	}


	/**
	 * Writes one child element per writable slot. Read-only slots are skipped. Attribute values
	 * are formatted by the slot's attribute class, and every non-attribute slot is taken as a
	 * reference to a SimplePool object.
	 */
	private static void exportSlots( Writer writer, OmeaPool pool, OmeaObject element ) throws IOException {
		Collection<String> slots = pool.getSlotCollection();

		for( String slot : slots ) {
			if( pool.isSlotReadonly( slot ) ) {
				continue;
			}

			if( pool.isAttribute( slot ) ) {
				Object value = element.getAttribute( slot );

				// A null value is passed on as null, and exportField then writes it as an empty
				// element.
				exportField( writer, slot, ( value == null ) ? null : format( pool.getAttributeClass( slot ), value ) );
			} else {
				SimplePool.Id ref = (SimplePool.Id) element.getReference( slot );

				exportField( writer, slot, ( ref == null ) ? null : format( SimplePool.Id.class, ref ) );
			}
		}
	}


	/**
	 * Uses the slot name as the tag name. Empty values become a self-closing tag, and anything
	 * else is escaped with toXML.
	 */
	private static void exportField( Writer writer, String slot, String value ) throws IOException {

		if( JavaUtils.isEmpty( value ) ) {
			writer.write( "      <" + slot + "/>\n" );
		} else {
			writer.write( "      <" + slot + '>' + toXML( value ) + "</" + slot + ">\n" );
		}
	}


	/**
	 * Turns a value into text according to the class given. SimplePool ids are resolved to their
	 * key and formatted with the key class of their pool, dates become epoch milliseconds, and
	 * every other class uses its FormatHandlers handler.
	 */
	private static String format( Class clazz, Object value ) {
		if( SimplePool.Id.class == clazz ) {
			return format( ( (SimplePool) ( (SimplePool.Id) value ).getPool() ).getKeyClass(), ( (SimplePool.Id) value ).getKey() );

		} else {
			// Example: a Date 1500 ms after the epoch is written as "1500".
			if( Date.class.isAssignableFrom( clazz ) ) {
				return( String.valueOf( ( (Date) value ).getTime() ) );

			} else {
				return FormatHandlers.formatHandlerForClass( clazz ).format( value );
			}


		}
	}


	/**
	 * Escapes only '<', '>' and '&'; for example, a<b&c becomes a&lt;b&amp;c. Newlines and quotes
	 * are copied unchanged.
	 */
	private static String toXML( String value ) {
		// Returns the same string when none of the checked characters occur, so no copy is made.
		if( ( value.indexOf( '\n' ) == -1 ) && ( value.indexOf( '>' ) == -1 ) && ( value.indexOf( '<' ) == -1 ) && ( value.indexOf( '"' ) == -1 ) && ( value.indexOf( '&' ) == -1 ) ) {
			return value;
		}

		int i;
		int len = value.length();
		char c;
		StringBuffer buf = new StringBuffer( len );

		for( i = 0; i < len; i++ ) {

			c = value.charAt( i );

			switch( c ) {
			case '<':
				buf.append( "&lt;" );
				break;

			case '>':
				buf.append( "&gt;" );
				break;

			case '&':
				buf.append( "&amp;" );
				break;

			default:
				buf.append( c );
			}
		}

		return buf.toString();
	}


	/**
	 * The export process calls isCancelled before each pool and each object, willExport with the
	 * id of each object it is about to write, and willCompress once before zipping.
	 */
	public static interface PortalExportProcessMonitor {

		public boolean isCancelled();
		public void willExport( OmeaObjectId id );
		public void willCompress();
	}
}
