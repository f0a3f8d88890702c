package app.physics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Named entries packed in /resource.1, /resource.2 and on, read until a file is missing. Each file
 * starts with UTF name, offset and length records, ended by "*EOF*".
 */
public final class ResourceStore
{
    /** singleton */
    private static ResourceStore instance;

    /**
     * @return the single object instance
     */
    public static ResourceStore getInstance()
    {
        if (instance == null)
        {
            instance = new ResourceStore();
            instance.load();
        }

        return instance;
    }
    
    private int resourceCount = 0; // internal use only

    private int entryCount;
    
    /** Names of the resource entries. */
    public String[] names;
    
    /** Donde se encuentra cada entry. */
    private short[] resourceIds;
    
    /** El offset de cada entry. */
    private char[] offsets;
    
    /** El tama~o de cada entry. */
    private char[] lengths;
    
    private byte[][] cache;

    /** Carga el archivo de recursos en memoria. */
    private void load()
    {
        entryCount = 0;
        // 200 slots across all files; more entries throw ArrayIndexOutOfBoundsException, which
        // readEntry does not catch.
        names = new String[200];
        resourceIds = new short[200];
        offsets = new char[200];
        lengths = new char[200];
        cache = new byte[200][];
        
        short i = 1;
        InputStream packaged = getClass().getResourceAsStream("/resource." + 1);
        while(packaged != null)
        {
            resourceCount = i;
            DataInputStream dis = new DataInputStream(packaged);

            while( readEntry(i, dis) )
            {
            }

            try
            {
                dis.close();
            }
            catch (IOException e) { /* ignored */ }
            i++;
            
            packaged = getClass().getResourceAsStream("/resource." + i);
        }
    
            int len;
            // Counts leading non-null names, which can include the last end marker.
            for(len = 0; len < names.length && names[len] != null; ++len) { }
        
            short[] idsTrim = new short[len];
            char[] offsetTrim = new char[len];
            char[] lengthsTrim = new char[len];
            for(int recs=0;recs<idsTrim.length;++recs){
             idsTrim[ recs ] = resourceIds[ recs ];
             offsetTrim[ recs ] = offsets[ recs ];
             lengthsTrim[ recs ] = lengths[ recs ];
            }
            resourceIds = idsTrim;
            offsets = offsetTrim;
            lengths = lengthsTrim;
    }

    /**
     * Read single resource entry, extending internal file tables.
     * @param resourceId currently reading resource
     * @param dis stream to read
     * @return false if eof, true otherwise
     */
    private boolean readEntry(short resourceId, DataInputStream dis)
    {
        try
        {
            resourceIds[entryCount] = resourceId;
            // The end marker lands in the next slot without advancing entryCount, so the next
            // file's first entry overwrites it.
            names[entryCount] = dis.readUTF();
            
            // end of file
            if (names[entryCount].equals("*EOF*"))
                return false;

            // char values are unsigned 16-bit, so offsets from the file start and lengths go up to
            // 65535.
            offsets[entryCount] = dis.readChar();
            lengths[entryCount] = dis.readChar();
            entryCount++;
        }
        catch (IOException e)
        {
			e.printStackTrace();
            return false;
        }

        return true;
    }
    
    private byte[] loadByName(String name)
    {
        int idx = indexOf(name);
        
        if(idx==-1)
        {
            // file not found
            return null;
        }
        
        return loadEntry( idx );
    }
    
    /**
     * Almacena en memoria aquellos items que luego se van
     * a utilizar, asi no es necesario leerlos en cada
     * llamada. Por supuesto es necesario liberarlos
     * despues de su uso.
     * Si la cadena contiene solo elementos que no existen
     * es una llamada inutil.
     * 
     * @param elements Items que deben caragarse
     */
    public final void preload(String[] elements)
    {
        int idx = 0;
        
        // Reads each file straight through from its first entry's offset, so entries must be
        // stored back to back in table order. Only entries named in elements are cached.
        for(int ri=1;ri<=resourceCount;ri++)
        {
            DataInputStream packaged = new DataInputStream(getClass().getResourceAsStream("/resource." + ri));
            try
            {
                long skipped = packaged.skip( offsets[idx] );
                while(skipped<offsets[idx]){
                    skipped += packaged.skip(offsets[idx]-skipped);
                }
                
                int offset = idx;
            
                for(int i=offset;i<entryCount;++i)
                {
                    if(names[i].equals("*EOF*"))
                    {
                        // end of file
                        return;
                    }
                
                    // First entry of a later file: start there on the next file.
                    if(resourceIds[i]>ri){
                        // iterate over resources
                        idx = i;
                        break;
                    }
                
                    byte[] data = new byte[lengths[i]];
                    int read = packaged.read(data);
                    while(read<lengths[i]){
                        read += packaged.read(data, read, (lengths[i]-read));
                    }
                
                    if(contains(elements, names[i]))
                    {
                        cache[i] = data;
                    }
                }
            }
            catch (IOException ex)
            {
				ex.printStackTrace();
                return;
            }
            finally
            {
                try
                {
                    packaged.close();
                }
                catch (IOException e) { /* ignored */ }
            }
        }
    }
    
    public final void evict(String element)
    {
        int idx = indexOf(element);
        
        if(idx!=-1)
        {
            // The next load reads the file again.
            cache[idx] = null;
        }
    }
    
    private static boolean contains(String[] a, String e)
    {
        for(int i=0;i<a.length;++i)
        {
            // elements must not contain null.
            if(a[i].equals( e ))
                return true;
        }
        
        return false;
    }
    
    /**
     * 
     * @param name Nombre del item a buscar
     * @return Índice del item, -1 si no se encontro
     */
    private int indexOf(String name)
    {
        // Linear search; with duplicate names the first wins.
        for (int i = 0; i < entryCount; ++i)
        {
            if (names[i] == null)
            {
                // file not found
                return -1;
            }
        
            if ( name.equals( names[i] ) )
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Carga un recurso en memoria almacenando los datos
     * de forma optimizada por el gc.
     * 
     * @param idx Indice obtenido previemente con indexOf
     * @return Los datos del recurso
     */
    private byte[] loadEntry(int idx)
    {
        // determine location and size to read
        final int i = idx;
        
        // Cached arrays are returned as they are; uncached reads are not added to the cache.
        if(cache[i]!=null){
            return cache[i];
        }
        
        // read from resource package
        DataInputStream packaged = new DataInputStream(getClass().getResourceAsStream(
                "/resource." + resourceIds[i]));
        
        byte[] data = new byte[lengths[i]];
        
        try
        {
            long skipped = packaged.skip( offsets[i] );
            while(skipped<offsets[i]){
                skipped += packaged.skip(offsets[i]-skipped);
            }
            
            int read = packaged.read(data);
            while(read<lengths[i]){
                read += packaged.read(data, read, (lengths[i]-read));
            }
        }
        catch (IOException ex)
        {
			ex.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                packaged.close();
            }
            catch (IOException e) { /* ignored */ }
        }

        return data;
    }

    /**
     * 
     * @param name Name of the image
     * @return A new instance of the image
     */
    public final Image getImage(final String name)
    {
        byte[] data = loadByName(name);
        
        // name must exist, as loadByName returns null otherwise.
        return Image.createImage(data, 0, data.length);
    }
    
    public final byte[] getBytes(final String name)
    {
        return loadByName(name);
    }
    
}
