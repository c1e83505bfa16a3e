package olow.speedtest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpAddressValidatorTest {
    @Test
    public void aFullIpv6AddressEndingInAnIpv4PartIsValid() {
        // Six groups and the IPv4 part, which takes the room of two: eight in all.
        assertTrue(IpAddressValidator.getInstance().isValidIpv6("2001:db8:0:0:0:ffff:192.0.2.1"));
    }
}
