/*
 * Checks whether a string is a dotted IPv4 address or an IPv6 address, using only string parsing
 * and no network lookups. A single shared instance from getInstance() holds the IPv4 pattern.
 * isValidIpv4 takes the four digit groups the pattern matches and rejects values over 255 or with
 * leading zeros. isValidIpv6 first checks where ':' and '::' may appear, then splits on ':' and
 * counts groups, passing a final dotted group to isValidIpv4.
 */
package olow.speedtest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpAddressValidator implements Serializable
{
    private static final IpAddressValidator INSTANCE = new IpAddressValidator();
    /**
     * The anchored pattern accepts only four dot-separated runs of one to three digits. A null
     * result from match is treated as no match.
     */
    private final PatternSplitter ipv4Pattern = new PatternSplitter("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    public static IpAddressValidator getInstance()
    {
        return INSTANCE;
    }

    public boolean isValidIpv4(String ip)
    {
        String[] groups = ipv4Pattern.match(ip);

        if(groups == null)
        {
            return false;
        }

        for (String ipSegment : groups)
        {
            if(null == ipSegment || ipSegment.length() == 0)
            {
                return false;
            }

            int iIpSegment;

            try
            {
            	iIpSegment = Integer.parseInt(ipSegment);
            }
            catch(NumberFormatException e)
            {
                return false;
            }

            if(iIpSegment > 255)
            {
                return false;
            }

            if(ipSegment.length() > 1 && ipSegment.startsWith("0"))
            {
                return false;
            }
        }

        return true;
    }
  
   /**
    * Rejects more than one '::', and a leading or trailing single ':' that is not part of '::'.
    */
   public boolean isValidIpv6(String s)
   {
       boolean doubleColon = s.contains("::");
       if(!doubleColon || s.indexOf("::") == s.lastIndexOf("::"))
       {
           if(!s.startsWith(":") || s.startsWith("::"))
           {
               if(!s.endsWith(":") || s.endsWith("::"))
               {
                   // String.split drops trailing empty strings, so "1::" splits to ["1"] and gets
                   // its empty group added back. "::1" splits to ["", "", "1"] and loses one
                   // leading empty string, so the gap counts as a single empty group.
                   String[] octets = s.split(":");
                   if(doubleColon)
                   {
                       List<String> octetList = new ArrayList<String>(Arrays.asList(octets));
                       if(s.endsWith("::"))
                       {
                           octetList.add("");
                       }
                       else
                       {
                           if(s.startsWith("::") && !octetList.isEmpty())
                           {
                        	   octetList.remove(0);
                           }
                       }
                       octets = octetList.toArray(new String[octetList.size()]);
                   }
                   
                   if(octets.length > 8)
                   {
                       return false;
                   }
                   
                   int validOctets = 0;
                   int emptyOctets = 0;
                   for(int index = 0; index < octets.length; ++index)
                   {
                       String octet = octets[index];
                       // Only the gap left by '::' should produce an empty entry, so two empty
                       // entries in a row fail.
                       if(octet.length() == 0)
                       {
                           ++emptyOctets;
                           if(emptyOctets > 1)
                           {
                               return false;
                           }
                       }
                       else
                       {
                           emptyOctets = 0;
                           // Only the last group may hold an embedded dotted IPv4 address.
                           if(index == octets.length - 1 && octet.contains("."))
                           {
                               if(!isValidIpv4(octet))
                               {
                                   return false;
                               }
                               
                               // an embedded IPv4 address takes the room of two groups:
                               // this one and the one counted below
                               validOctets += 1;
                           }
                           else
                           {
                               // A group is at most four hex digits; anything that is not hex
                               // fails to parse and is rejected.
                               if(octet.length() > 4)
                               {
                                   return false;
                               }
                               
                               try
                               {
                                   int octetInt = Integer.parseInt(octet, 16);
                                   if(octetInt < 0 || octetInt > 0xFFFF)
                                   {
                                       return false;
                                   }
                               }
                               catch(NumberFormatException e)
                               {
                                   return false;
                               }
                           }
                       }
                       ++validOctets;
                   }
                   // Without '::' exactly 8 groups are needed. With '::' fewer are allowed,
                   // because the gap stands for the rest. Example: "1:2:3:4:5:6:7:8" counts 8 and
                   // passes, while "1::8" counts 3 and passes only because it has '::'.
                   if(validOctets <= 8 && (validOctets >= 8 || doubleColon))
                   {
                       return true;
                   }
                   else
                   {
                       return false;
                   }
               }
               else
               {
                   return false;
               }
           }
           else
           {
               return false;
           }
       }
       else
       {
           return false;
       }
   }
}
