/*
 * Rewrites the https.protocols JVM option in a Windows batch script so that it lists only the TLS
 * versions given on the command line. main sets the three static TLS flags from the arguments. For
 * each listed script it then resolves the path, checks that it is a writable file, reads it while
 * rebuilding any line that carries the option, and writes the edited text back over the original.
 * Each step returns a status code, the loop stops at the first nonzero one, and the exit status
 * shows which step and which file failed.
 */
package com.elbelio.smi.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TLSChanger
{
    private static final String PROGRAM_FILES_X86 = "ProgramFiles(x86)";
    private static final String SYSWOW64 = "sysWOW64";
    private static final String SYSTEM32 = "system32";

    
    private static final String SPACE = " ";
    private static final String COMMA = ",";
    /**
     * Scripts to edit, resolved against the working directory unless a name starts with '*', which
     * addSystemDirectory expands.
     */
    private static String [] fileNames = {"J_Server_start.bat"};
    private static String searchText = "-Dhttps.protocols=";
    private static String TLSvString = "TLSv1";
    /**
     * Set by main from the arguments and read by createProtocolLine to choose which versions to
     * write.
     */
    private static boolean TLS1 = false;
    private static boolean TLS11 = false;
    private static boolean TLS12 = false;
    
    /**
     * A leading '*' is replaced by the Windows directory plus sysWOW64 when ProgramFiles(x86) is
     * set, or system32 when it is not, so "*a.bat" becomes "<windir>\system32\a.bat" on a system
     * without that variable; other names are returned as given. An empty name throws from
     * charAt(0).
     */
    private static String addSystemDirectory(final String fileName)
    {
        final char[] dirSpec = {'*', '\\'};
        String ret;
        if (fileName.charAt(0) == dirSpec[0])
        {
            String windir = System.getenv("windir");
            ret = String.format("%s\\%s\\%s",
                                 windir,
                                 (null != System.getenv(PROGRAM_FILES_X86) ) ? SYSWOW64 : SYSTEM32,
                                 fileName.substring(1)
                               );
        }
        else
        {
            ret = fileName;
        }
        return ret;
    }
        
    /**
     * Keeps the text before idx and everything from the first space after it, and puts a rebuilt
     * list in between, newest version first. For example, with 1.2 and 1.0 chosen, "java
     * -Dhttps.protocols=TLSv1 -jar a.jar" becomes "java -Dhttps.protocols=TLSv1.2,TLSv1 -jar
     * a.jar". If no space follows, nothing after the option is kept.
     */
    private static String createProtocolLine(int idx, String line2Parse)
    {
        boolean needComma = false;
        int endIdx = line2Parse.indexOf(SPACE, idx);
        String afterProtocols;
        
        if (-1 != endIdx)
        {
            afterProtocols = line2Parse.substring(endIdx);
        }
        else
        {
            afterProtocols = null;
        }
        
        StringBuilder temp = new StringBuilder(line2Parse.subSequence(0, idx));
        temp = temp.append(searchText);

        if (TLS12)
        {
            temp = temp.append(TLSvString+".2");
            needComma = true;
        }
        
        if (TLS11)
        {
            if (needComma)
            {
                temp = temp.append(COMMA);
            }
            else
            {
                needComma = true;
            }
            
            temp = temp.append(TLSvString+".1");
        }

        if (TLS1)
        {
            if (needComma)
            {
                temp = temp.append(COMMA);
            }
            
            temp = temp.append(TLSvString);
        }
        
        if (null != afterProtocols)
        {
            temp = temp.append(afterProtocols);
        }
        
        return temp.toString();
    }
    
    /**
     * Returns null, after printing to stderr, when the path is missing, is a directory or is not
     * writable; readFile turns that null into status 2.
     */
    private static File getFileHandle(String fileName)
    {
        File ret = new File(fileName);
        if (!ret.exists())
        {
            System.err.println(ret.toString());
            ret = null;
        }
        else if (ret.isDirectory())
        {
            System.err.println(ret.toString());
            ret = null;
        }
        else if (!ret.canWrite())
        {
            System.err.println("Can not open " + fileName + " for writing.");
            ret = null;
        }
        return ret;
    }
    
    public static void main(final String[] args)
    {
        // Exit 1 means no arguments and exit 2 means no argument named a known version;
        // unrecognised arguments are ignored.
        if (args.length < 1)
        {
            System.err.println("Please pass TLS version info on command line");
            System.exit(1);
        }
        
        for(String arg : args)
        {
            if (arg.equalsIgnoreCase("1.0"))
            {
                TLS1 = true;
            }
            else if (arg.equalsIgnoreCase("1.1"))
            {
                TLS11 = true;
            }
            else if (arg.equalsIgnoreCase("1.2"))
            {
                TLS12 = true;
            }
        }
        
        if (!TLS1 && !TLS11 && !TLS12)
        {
            System.err.println("Must specify at least 1 TLS version");
            System.exit(2);
        }

        int ret = 0;
        int fileIndex = 0;
        try
        {
            for (fileIndex=0; fileIndex < fileNames.length && 0 == ret; fileIndex++)
            {
                String fileName = addSystemDirectory(fileNames[fileIndex]);
                File file = getFileHandle(fileName);
                StringBuilder fileText = new StringBuilder();
                // The whole file is read into memory before writeFile opens it, because FileWriter
                // truncates the file when it opens it.
                ret = readFile(file, fileText);
                if (0 == ret)
                {
                    ret = writeFile(file, fileText.toString());
                }
            }
            // The for-update runs once more after a failing body, so fileIndex is one past the
            // failing file: a read error (4) on the first script gives 4 + 1*10 = 14.
            ret = (0 == ret) ? ret : ret + fileIndex*10 ;
        }    
        catch (Throwable t)
        {
            t.printStackTrace();
            // An exception while fileIndex is still 0 happened in the first file and maps to -3
            // unless a status was already set; any later one maps to 10.
            if (0 == fileIndex)
            {
                ret = (0 == ret) ? -3 : ret;
            }
            else
            {
                ret = 10;
            }
        }
        finally
        {
            // Exiting from finally makes the computed status the process exit code on every path.
            System.exit(ret);
        }
    }

    /**
     * Appends each line, rewritten by createProtocolLine when it contains the option, followed by
     * the platform line separator. Returns 0 on success, 2 for a null file, 3 when the file cannot
     * be opened, and 4 on other read or close errors.
     */
    private static int readFile(File file, StringBuilder contents)
    {
        int ret = 0;
        if (null != file)
        {
            try 
            {
                BufferedReader br = new BufferedReader(new FileReader(file));
                Throwable e = null;
                try
                {
                    String line;
                    while (null != (line = br.readLine()))
                    {
                        int idx = line.indexOf(searchText);
                        if (-1 != idx)
                        {
                            line = createProtocolLine(idx, line);
                        }
                        contents.append(line);
                        contents.append(System.lineSeparator());
                    }
                }
                catch(Throwable readError)
                {
                    // Recording the error lets closeResource add a close failure to it as
                    // suppressed rather than replace it.
                    e = readError;
                    throw readError;
                }
                finally
                {
                    closeResource(e,br);
                }
            }
            catch (FileNotFoundException e)
            {
                System.err.println(e.toString());
                ret = 3;
            }
            catch (IOException e)
            {
                System.err.println("Error reading from  " + file.getName() + System.lineSeparator() + e);
                ret = 4;
            }
        }
        else
        {
            System.err.println("File parameter is null!");
            ret = 2;
        }
        return ret;
    }

    /**
     * Returns 0, or 5 if opening, writing or closing fails with an IOException.
     */
    private static int writeFile(File file, String contents)
    {
        int ret = 0;
        try
        {
            FileWriter fw = new FileWriter(file);
            Throwable e = null;
            try
            {
                fw.write(contents);
            }
            catch (Throwable writeError)
            {
                e = writeError;
                throw writeError;
            }
            finally
            {
                closeResource(e,fw);
            }
        }
        catch (IOException e)
        {
            System.err.println(e.toString());
            ret = 5;
        }
        return ret;
    }
    
    
    //
    // This routine will be automatically generated by javac
    //
    private static void closeResource(Throwable primaryException, AutoCloseable resource)
    {
        try
        {
            if (null != primaryException)
            {
                try
                {
                    resource.close();
                }
                catch(Throwable e)
                {
                    primaryException.addSuppressed(e);
                }
            }
            else
            {
                resource.close();
            }
        }
        catch(Throwable closeError)
        {
            throw rethrow(closeError);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is erased, so the original exception object is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
    
}
