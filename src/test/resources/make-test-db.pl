#!/usr/bin/perl
# Writes GeoLite2-Country-Test.mmdb, the small country database the tests use.
# Needs Debian's libmaxmind-db-writer-perl; run from this folder: perl make-test-db.pl
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version            => 6,
    record_size           => 24,
    database_type         => 'GeoLite2-Country',
    languages             => ['en'],
    description           => { en => 'GeoMOTD test database' },
    map_key_type_callback => sub { $_[0] eq 'country' ? 'map' : 'utf8_string' },
);
my %networks = ('81.2.69.0/24' => 'ES', '2.16.0.0/16' => 'BR', '8.8.8.0/24' => 'US', '1.0.16.0/20' => 'JP');
for my $network (sort keys %networks) {
    $tree->insert_network($network, { country => { iso_code => $networks{$network} } });
}
open my $fh, '>:raw', 'GeoLite2-Country-Test.mmdb' or die $!;
$tree->write_tree($fh);
close $fh;
