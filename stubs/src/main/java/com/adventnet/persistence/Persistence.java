// Stand-in for the outside persistence framework: the persistence service that BeanUtil gives by
// name; its callers here only hand it on, and read and write through DataAccess.
package com.adventnet.persistence;

public class Persistence
{
}
