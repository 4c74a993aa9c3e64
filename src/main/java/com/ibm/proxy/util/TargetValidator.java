/*
 * Checks whether an address appears in the output of an external command. isValidTarget cleans up
 * the address, then execTabOut runs the shared static command through exec and getOutput and
 * splits each output line on commas. The address is accepted if it equals any field exactly.
 * setCommand changes the command for every instance, and the command is rerun on every check.
 */
package com.ibm.proxy.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TargetValidator{

    private static final String           DELIMITER           = ",";

    /**
     * Default command; its output is read as lines of comma-separated fields, each compared with
     * the target.
     */
    private static String                 command             = "lssysconn -r all -F ipaddr,alt_ipaddr";

    protected static void setCommand(String newCommand)
    {
        command = newCommand;
    }

    /**
     * Returns one field array per output line; the delimiter is a regular expression, and
     * String.split drops trailing empty fields, so "a,," yields just ["a"].
     */
    protected List<String[]> execTabOut(String command, String delimiterRegex)
    {
        List<String> lines = exec(command);


        ArrayList<String[]> output = new ArrayList<String[]>();

        for (String line : lines)
        {
            String[] words = line.split(delimiterRegex);
            output.add(words);
        }
        return output;

    }

    protected List<String> exec(String command)
    {
        // issue the command
        String[] cmdArray = command.split(" ");

        return getOutput(cmdArray);
    }

    /**
     * If starting or reading fails, this returns the lines read so far, possibly none, instead of
     * throwing, so callers see a failure as missing output.
     */
    protected List<String> getOutput(String[] cmdArray)
    {
        Runtime system = Runtime.getRuntime();
        Process cmdProcess = null;
        BufferedReader in = null;
        ArrayList<String> output = new ArrayList<String>();
        try
        {
            cmdProcess = system.exec(cmdArray);
            in = new BufferedReader(new InputStreamReader(cmdProcess.getInputStream()));

            String line = null;

            while ((line = in.readLine()) != null)
            {
                output.add(line);
            }
        }

        catch (IOException e)
        {
            debug("executeCommand: Exception while executing command: " + e);
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    debug("SoftException while closing stream: " + e + "....Ignoring");
                }
            }
            // the process is null when it could not be started
            if (cmdProcess != null)
            {
                BufferedReader errorIn = null;
                try
                {
                    errorIn = new BufferedReader(new InputStreamReader(cmdProcess.getErrorStream()));
                    // Only checks whether error output is waiting, logging a notice without its
                    // text.
                    if (errorIn.ready())
                    {
                        debug("Some error messages!!");
                    }
                } catch (IOException e)
                {
                    debug("SoftException while reading stream: " + e + "....Ignoring");
                } finally
                {
                    try
                    {
                        errorIn.close();
                    } catch (IOException e)
                    {
                        debug("SoftException while closing stream: " + e + "....Ignoring");
                    }
                }
                cmdProcess.destroy();
            }
        }

        return output;
    }


	private void debug(final String line)
	{
		System.out.println("TargetValidator." + line);
	}

	public boolean isValidTarget(String ipAddress)
	{
		boolean connected = false;
		// These checks run only with assertions enabled; otherwise a null address fails at
		// replace.
		assert (ipAddress != null);
		assert (ipAddress.length() > 0);
		ipAddress = ipAddress.replace('[', ' ');
		ipAddress = ipAddress.replace(']', ' ');
		ipAddress = ipAddress.trim();
		
		final List<String[]> connectedMachines = execTabOut(command,DELIMITER);
		for(String[] connectedMachine : connectedMachines)
		{
			for(String ip:connectedMachine)
			{
				if(ip.equals(ipAddress))
				{
					connected = true;
					// Leaves only the inner loop; later lines are still scanned but cannot reset
					// the result.
					break;
				}
			}
		}
		
		return connected;
	}
}
